/*
 * Supplies the device-side hooks the shared flow manager needs, and it serializes work with a busy
 * counter guarded by a reentrant lock. onStart, isReady, refreshUi and onSessionReset move that
 * counter: isReady hands out the free slot only when the count is zero, refreshUi releases one,
 * and onSessionReset clears it. Superclass work started from the UI (view events, actions, errors
 * and clicks) is pushed onto AsyncTask background threads instead of running on the caller's
 * thread. It also runs root detection from a bundled signature asset and opens URLs the server
 * requests in an external viewer.
 */
package device;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;

import app.ui.CommandIdProvider;
import app.net.request.ServerRequest;
import security.rootcheck.RootCheckResult;
import security.rootcheck.RootDetector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

public class BaseActivity extends AbstractFlowManager implements View.OnClickListener, DialogInterface.OnCancelListener
{

    ///////////////
    // Variables //
    ///////////////

    protected ReentrantLock lock;
    /**
     * Counts outstanding work; the methods below change it while holding lock, and refreshUi never
     * lets it drop below zero.
     */
    protected int busyCount;


    /////////////////
    // Initializer //
    /////////////////

    {
        this.lock = new ReentrantLock();
        this.busyCount = 0;
    }


    /////////////////////////
    // Methods definitions //
    /////////////////////////

    public static void install()
    {
        AbstractFlowManager.instance = new BaseActivity();
    }


    //////////////////////////////////////
    // Abstract methods implementations //
    //////////////////////////////////////

    @Override
    public String getDeviceId()
    {
        return ",";
    }

    @Override
    public String getUserId()
    {
        return ",";
    }

    @Override
    public String getServerName() { return "dp4mob_android"; }

    @Override
    public boolean isLocked()
    {
        return DPMobileApplication.getCurrentActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA );
    }

    @Override
    public byte detectRootStatus() throws ControllerException
    {
        BufferedReader scInput = null;

        try
        {
            Context context = DPMobileApplication.getCurrentActivity();
            // The whole "conf/signature" asset is read line by line and joined without line breaks
            // before it goes to the root check.
            scInput = new BufferedReader( new InputStreamReader( context.getAssets().open( "conf/signature" ) ) );

            StringBuilder sBuilder = new StringBuilder();
            String str;
            while ((str = scInput.readLine()) != null) { sBuilder.append( str ); }

            RootCheckResult result = RootDetector.checkDevice(sBuilder.toString());

            // Status 0 falls through to return 1, status -4601 maps to 2, and any other status
            // becomes a ControllerException carrying the detector's error text.
            switch (result.getCode())
            {
                case 0:
                    break;
                case -4601:
                    return 2;
                default:
                    throw new ControllerException("An error occured during Root Detection, error code: " + result.getError());
            }
        }
        catch (ControllerException e)
        {
            // Rethrown as is, so the specific error above is not wrapped again by the generic
            // handler below.
            throw e;
        }
        catch (Exception e)
        {
            throw new ControllerException("An error occured during Root Detection", e);
        }
        finally
        {
            // Closing also runs after a return or a throw; a close failure replaces any pending
            // result with a new ControllerException.
            if (scInput != null)
            {
                try
                {
                    scInput.close();
                }
                catch (IOException e)
                {
                    throw new ControllerException("An error occured during Root Detection", e);
                }
            }
        }

        return 1;
    }

    @Override
    public void onStart()
    {
        this.lock.lock();
        ++this.busyCount;
        this.lock.unlock();
    }

    @Override
    public boolean isReady()
    {
        this.lock.lock();

        // Claims the slot under the lock: with a count of 0 this returns true and sets it to 1, so
        // later callers get false until refreshUi or onSessionReset brings it back to 0. Example:
        // onStart makes 1, so isReady is false; refreshUi makes 0, so isReady is true and the
        // count is 1 again.
        if (this.busyCount == 0)
        {
            ++this.busyCount;
            this.lock.unlock();
            return true;
        }

        this.lock.unlock();
        return false;
    }

    @Override
    public void refreshUi()
    {
        this.lock.lock();

        if (this.busyCount > 0)
        {
            --this.busyCount;
        }

        this.lock.unlock();
    }

    @Override
    public void handleEvent(final ServerRequest request) throws ControllerException
    {
        try
        {
            final Intent i = new Intent("android.intent.action.VIEW");
            i.setData(Uri.parse(request.getUrl()));
            // NEW_TASK lets the viewer start in its own task; continueSession runs only if
            // startActivity did not throw.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DPMobileApplication.getCurrentActivity().startActivity(i);

            this.continueSession();
        }
        catch (final Exception e)
        {
            // The failing URL is appended to the message, and the original exception is kept as
            // cause.
            throw new ControllerException("Unable to process the URL request. " + request.getUrl(), e);
        }
    }

    @Override
    public void onError()
    {
        // The superclass error handling runs on a background AsyncTask, so this returns before it
        // finishes.
        new AsyncTask<Void, Void, Void>()   {
            @Override
            protected Void doInBackground(Void... params)   {
                BaseActivity.super.onError();
                return null;
            }
        }.execute();
    }

    @Override
    public void onViewEvent(final int commandId)
    {
        runCommandAsync(commandId, null);
    }

    @Override
    public void onSessionReset()
    {
        this.lock.lock();
        this.busyCount = 0;
        this.lock.unlock();
    }

    @Override
    public void handleAction(final int actionCode)
    {
        new AsyncTask<Integer, Void, Void>()    {

            @Override
            protected Void doInBackground(Integer... integers) {
                BaseActivity.super.handleAction(integers[0]);
                return null;
            }
        }.execute(actionCode);
    }

    @Override
    public void onClick(final View view)
    {
        // The view stays unclickable until the command completes, which blocks repeat taps; views
        // that do not provide a command id are ignored.
        if (view instanceof CommandIdProvider) {
            view.setClickable(false);
            runCommandAsync(((CommandIdProvider) view).getCommandId(), new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A cancelled dialog is handled the same way as an error.
        this.onError();
    }

    private void runCommandAsync(final int commandId, final Runnable onComplete) {
        new AsyncTask<Integer, Void, Void>()    {
            @Override
            protected void onPostExecute(Void unused) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }

            @Override
            protected Void doInBackground(Integer... integers) {
                // Calls the superclass onViewEvent directly, because calling this class's override
                // would start another AsyncTask.
                BaseActivity.super.onViewEvent(integers[0]);
                return null;
            }
        }.execute(commandId);
    }
}
