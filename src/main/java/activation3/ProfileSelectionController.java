package activation3;

import activation.RequestEntry;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;
import app.rules.TransactionRules;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import protocol.Session;

/**
 * Handles the flow until profile selection has been done.
 * 
 */
public abstract class ProfileSelectionController extends BaseController
{

    public ProfileSelectionController (Session context)
    {
        super(context);
    }

    /**
     * Handles selection of a card.
     * 
     * @param code  the code of the selected card.
     * @throws ControllerException
     */
    private void selectProfile(int code) throws ControllerException
    {
        // Code 0 means skip; any other code is an entry index offset by 300, so 301 selects entry
        // 1.
        if (code == 0) {
            onSkip();
            
        } else {
            RequestEntry entry = (RequestEntry) StorageManager.getInstance().getData().getEntries().get(code - 300);
            AbstractFlowManager.getInstance().setSelectedCard(entry);
            proceed();
        }
    }

    /**
     * Runs at controller instantiation. Manages instance selection based on the number of available items.
     */

    @Override
    protected void render()
    {
        try {

            // If there is more than one item, then display instance list
            if (TransactionRules.allEntriesValid() && TransactionRules.hasFlag() && TransactionRules.countEntries() > 1) {
                context.setKeyStore(ScreenFactory.createInstanceListScreen());
            } else {

                // Load the existing instance
                if (TransactionRules.allEntriesValid())
                    AbstractFlowManager.getInstance().setSelectedCard((RequestEntry) StorageManager.getInstance().getData().getEntries().get(0));

                proceed();
            }

        } catch (ControllerException e) {
            // If user has refused camera permission.
            if ("CameraPermissionRequired".equals(e.getIdentifier())) {
                context.setHandler(PopupFactory.createExceptionDialog(e, true));
            }
            // Biometric authentication failed for fingerprints or face recognition
            else if ("BiometricFingerprintRecognitionAuthenticationFailed".equals(e.getIdentifier())) {
                context.setHandler(PopupFactory.createExceptionDialog(e));
            } else if ("BiometricFaceRecognitionAuthenticationFailed".equals(e.getIdentifier())) {
                context.setHandler(PopupFactory.createExceptionDialog(e));
             } else {
                context.setHandler(PopupFactory.createExceptionDialog(e));
                resetFlow();
            }
        }
    }

    /**
     * Handles result code from the step being processed.
     * 
     * @param code  the result code for the step being processed
     */

    @Override
    public void handleStep(int code)
    {
        try {
            if ((context != null)) {
                // State 25 is profile selection; all other states go to the subclass.
                if (context.getState() == 25) {
                    selectProfile(code);

                } else {
                    handleOtherEvent(code);
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    /**
     * Subclasses should implement to do what is required when the user skips profile selection.
     * 
     * @throws ControllerException 
     */
    protected abstract void onSkip() throws ControllerException;
    
    /**
     * Subclasses should implement to handle other events.
     * 
     * @param code  the code to be processed.
     */
    protected abstract void handleOtherEvent(int code);

    /**
     * Proceeds to the next activation step after this one has terminated.
     * 
     * @throws ControllerException
     */
    protected abstract void proceed() throws ControllerException;
}
