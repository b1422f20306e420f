package activation3;

import activation.RequestEntry;
import app.rules.PopupFactory;
import app.rules.TransactionRules;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import protocol.Session;

/**
 * Controller for the signature list flow.
 */
public class SignatureListStep extends ProfileSelectionController {

    public SignatureListStep(Session newContext) {
        super(newContext);
    }

    @Override
    protected void onSkip() {
        showNextSignature();
    }

    @Override
    public void handleOtherEvent(int type) {
        // Nothing to do
    }

    @Override
    protected void proceed() {
        // Proceeding does not advance; it asks the user to confirm deleting the instance, and the
        // answer comes back through onResult.
        context.showPopup(PopupFactory.createDeleteInstancePopup());
    }

    @Override
    public void onResult(int id) {
        try {
            // Result 17 confirms the deletion; any other result is treated as cancel.
            if (id == 17) {
                // Validate user's choice
                // Then, try to delete the selected instance

                // Delete the current running instance
                RequestEntry currentInstance = AbstractFlowManager.getInstance().getSelectedCard();

                // The selection is cleared and storage is saved straight after removal, so no
                // later step keeps a deleted entry as the current card.
                StorageManager.getInstance().getRequests().removeEntry(currentInstance);
                AbstractFlowManager.getInstance().setSelectedCard(null);
                StorageManager.getInstance().save();

                // Once the current instance is removed, the remaining entries decide what comes
                // next: the default screen, the first remaining instance, or registration when
                // none are left.
                if (StorageManager.getInstance().getRequests().getEntryList().size() > 0) {
                    // With auto-advance, go back to the default screen
                    if (AbstractCustomizationManager.getInstance().getOptions().isAutoAdvance()
                            && !TransactionRules.needsSpecialFlow()) {
                        resetFlow();
                        AbstractFlowManager.getInstance().showDefaultScreen();
                    } else {
                        // There's at least one instance remaining
                        // We go back to the instance selection
                        AbstractFlowManager.getInstance().setSelectedCard(
                                (RequestEntry) StorageManager.getInstance().getRequests().getEntryList().get(0));
                        showNextSignature();
                    }
                } else {
                    // No instance remaining
                    // We go back to the registration
                    resetFlow();

                    AbstractFlowManager.getInstance().startRegistrationFlow(false);
                }
            } else {
                // Cancel the operation
                resetFlow();

                // After cancelling, the instance selection is shown again only when profile
                // selection is enabled, the list is shown and more than one profile exists;
                // otherwise the flow is only reset.
                if (TransactionRules.allEntriesValid() && TransactionRules.hasFlag()
                        && TransactionRules.countEntries() > 1) {
                    AbstractFlowManager.getInstance().showInstanceSelection();
                }
            }
        } catch (ControllerException e) {
            context.setHandler(PopupFactory.createExceptionDialog(e));
        }
    }

    /**
     * Resets the controller and shows the instance selection.
     */
    private void showNextSignature() {
        resetFlow();
        AbstractFlowManager.getInstance().showInstanceSelection();
    }
}
