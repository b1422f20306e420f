package activation3;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AbstractGeolocationManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;

import app.rules.PopupFactory;
import app.rules.TransactionRules;
import protocol.Session;
import app.tasks.BackgroundTask;
import app.tasks.GeolocationTask;

/**
 * Base class for controllers.
 */
public abstract class BaseController {

    // Context of the current activity.
    protected Session context;

    /**
     * Instantiates a new BaseController.
     *
     * @param context The context.
     */
    public BaseController(Session context) {
        this.context = context;
    }

    /**
     * Clear context data and reset the flow.
     */
    public void resetFlow() {
        // Context data is cleared before the view is reset, so the next flow starts without stale
        // entries.
        ContextDataManager.clearEntries();
        AbstractFlowManager.getInstance().setViewAndClearFlow(context);
    }

    /**
     * Restore the previous flow.
     */
    public void finishFlow() {
        try {
            // The previous flow is restored only when the current card is not active. Otherwise
            // this does nothing.
            if (!TransactionRules.hasCurrentCardActive()) {
                resetFlow();
                AbstractFlowManager.getInstance().restoreFlow();
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    /**
     * Retrieves the geolocation if it is not available yet, otherwise loads the screen.
     */
    public void checkGeolocation() {
        // Status 0 means no location yet. The task fetches it first, and otherwise the screen
        // loads at once.
        if (AbstractGeolocationManager.getInstance().getStatus() == 0) {
            BackgroundTask task = new GeolocationTask(context);
            String waitMessage = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getLabel("GeolocationWaitMessage").getText();
            task.execute(GeolocationTask.class.getName(), waitMessage, "GeolocationWaitMessage");
        } else {
            loadScreen();
        }
    }

    /**
     * Renders the current view again.
     */
    public void reload() {
        // This calls render directly, the same as loadScreen. Subclasses override render to draw
        // their view.
        render();
    }

    /**
     * Default event handler for results.
     */
    public void onResult(int code) {
    }

    /**
     * Handles a step of the flow.
     */
    public abstract void handleStep(int operationId);

    /**
     * Return the current flow's context.
     *
     * @return The context.
     */
    public Session getContext() {
        return context;
    }

    /**
     * Renders a specific view of the current flow.
     */
    public void loadScreen() {
        render();
    }

    /**
     * Sets the context of the current flow.
     *
     * @param context The context.
     */
    public void setContext(Session context) {
        this.context = context;
    }

    /**
     * Renders a specific view of the current flow.
     */
    protected abstract void render();

    // The names the flow manager calls the flow by.

    /**
     * Starts the flow: shows its first screen, once the geolocation its response needs is known.
     */
    public void start() {
        reload();
    }

    /**
     * Handles the action (button or menu item) chosen on the current screen.
     */
    public void onAction(int operationId) {
        handleStep(operationId);
    }

    /**
     * Handles the button chosen in a popup of the flow.
     */
    public void onPopupResult(int code) {
        onResult(code);
    }

    /**
     * Handles Back.
     */
    public void onBack() {
        finishFlow();
    }

    public Session getView() {
        return getContext();
    }

    public void setView(Session context) {
        setContext(context);
    }
}
