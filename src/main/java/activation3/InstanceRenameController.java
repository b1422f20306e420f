package activation3;

import activation.RequestEntry;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import crypto.StringUtils;
import protocol.Session;
import app.rules.PopupFactory;
import app.rules.ScreenFactory;

import java.util.List;

/**
 * Handles renaming of a OBNEZA crypto instance.
 * Extends {@link ProfileSelectionController}.
 *
 * <h2>Validation rules</h2>
 * <ul>
 *   <li>The new name must not be empty.</li>
 *   <li>The name must not already belong to another entry.</li>
 *   <li>While the selected entry is not active, the name "OBNEZA+" is reserved.</li>
 * </ul>
 */
public class InstanceRenameController extends ProfileSelectionController {
    public InstanceRenameController(Session context) {
        super(context);
    }
    /**
     * Returns to the idle screen without renaming.
     */
    @Override
    protected void onSkip() {
        finishRename();
    }

    // -------------------------------------------------------------------------
    // Flow entry
    // -------------------------------------------------------------------------

    /**
     * Starts the rename flow by showing the rename screen.
     */
    @Override
    protected void proceed() {
        this.context.setKeyStore(ScreenFactory.createRenameInstanceScreen());
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    /**
     * Validates that {@code name} is not a duplicate of an existing instance label
     * and does not conflict with reserved OBNEZA+ naming.
     *
     * @param name The proposed new instance name.
     * @throws ControllerException if the name is already used or reserved.
     */
    private void validateInstanceName(String name) throws ControllerException {
        List<RequestEntry> entries = StorageManager.getInstance()
                .getData()
                .getEntries();
        // Entry not present yields -1, so every entry is then checked against the name, including
        // the selected one.
        int selectedIndex = entries.indexOf(
                AbstractFlowManager.getInstance().getSelectedCard());
        for (int index = 0; index < entries.size(); index++) {
            // The selected entry is skipped so that confirming its current name unchanged is not
            // rejected as a duplicate. Comparison is exact and case-sensitive.
            if (index != selectedIndex
                    && entries.get(index).getLabel().compareTo(name) == 0) {
                throw new ControllerException(
                        "InstanceNameAlreadyUsed",
                        AbstractCustomizationManager.getActiveProfile()
                                .getSettings()
                                .getRenameScreen()
                                .getError("InstanceNameAlreadyUsed")
                                .getText());
            }
        }
        // The reserved-name check runs only after the duplicate scan, so a name that both
        // duplicates and is reserved reports as a duplicate; both use the same error identifier.
        if (!AbstractFlowManager.getInstance().getSelectedCard().isActive()) {
            if ("OBNEZA+"
                    .compareTo(
                            name)
                    == 0) {
                throw new ControllerException(
                        "InstanceNameAlreadyUsed",
                        AbstractCustomizationManager.getActiveProfile()
                                .getSettings()
                                .getRenameScreen()
                                .getError("InstanceNameAlreadyUsed")
                                .getText());
            }
        }
    }

    /**
     * Applies the rename and returns to the idle screen.
     * <p>
     * If {@code action == 0} nothing is saved.
     * Otherwise the new name from {@code context.getStatusText(13)} is validated and
     * the instance label is updated, then {@link StorageManager} is persisted.
     *
     * @param action {@code 0} leaves the name unchanged; any other value confirms.
     * @throws ControllerException if validation fails.
     */
    private void renameInstance(int action) throws ControllerException {
        if (action != 0) {
            // Leading and trailing whitespace is dropped before validation, so "  " counts as
            // empty and " A " is stored as "A".
            String newName = this.context
                    .getStatusText(13)
                    .trim();
            if (StringUtils.isEmpty(newName)) {
                throw new ControllerException(
                        "InstanceNameEmpty",
                        AbstractCustomizationManager.getActiveProfile()
                                .getSettings()
                                .getRenameScreen()
                                .getError("InstanceNameEmpty")
                                .getText());
            }
            // Validation must run before setLabel, otherwise a rejected name would already be on
            // the entry and could be persisted later.
            validateInstanceName(newName);
            AbstractFlowManager.getInstance().getSelectedCard().setLabel(
                    newName);
            // Persist only after the label change; a thrown ControllerException above leaves both
            // memory and storage untouched.
            StorageManager.getInstance().persist();
        }
        // Reached for both cancel and a successful rename; a validation failure skips it so the
        // rename screen stays up for correction.
        finishRename();
    }

    /**
     * Resets the flow and navigates back to the idle screen.
     */
    private void finishRename() {
        resetFlow();
        AbstractFlowManager.getInstance().showIdle();
    }

    // -------------------------------------------------------------------------
    // Event handling
    // -------------------------------------------------------------------------

    /**
     * Handles events of the rename screen (state 26).
     *
     * @param action {@code 0} leaves the name unchanged, non-zero confirms.
     */
    @Override
    public void handleOtherEvent(int action) {
        try {
            // Events arriving in any other state are ignored.
            if (this.context
                    .getState() == 26) {
                renameInstance(action);
            }
        } catch (ControllerException e) {
            // Validation errors are shown as a dialog over the current screen rather than ending
            // the flow.
            this.context.setHandler(
                    PopupFactory.createExceptionDialog(e));
        }
    }
}
