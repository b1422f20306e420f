/*
 * Builds ItemDescriptor objects, one per screen, from the active customization profile's
 * templates, the active instance held by StorageManager and the yes/no answers of
 * TransactionRules. Each public builder starts from createBaseScreen or createTitledScreen, which
 * set the title and theme values. It then adds item models such as text fields, menu buttons,
 * copyable text, progress and timestamps with addItem, adds buttons with addCommand, and sets a
 * numeric screen index with setIndex. Private helpers add the parts many screens share: password
 * creation fields, the Exit or Cancel plus OK buttons, result rows and the transaction accept/deny
 * block. The class keeps no state of its own, so each result reflects the global managers at the
 * moment of the call.
 */
package app.rules;

import app.activation.ThemeSettings;
import app.activation2.ActivationProfile;
import app.activation2.ActivationSection;
import app.activation2.ActivityContext;
import app.activation2.ExtraActivationData;
import app.activation2.InstanceActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.ResponseConfig;
import app.activation2.StandardActivation;
import app.fad.FadDocument;
import app.fad.LengthBounds;
import app.fad.StringUtil;
import app.message.MessagePair;
import app.message.MessagePart;
import app.response.PairedResponse;
import app.response.SyncResponse;
import app.screens.ActionScreen;
import app.screens.ApplicationListScreen;
import app.screens.DataFieldConfig;
import app.screens.ScreenSettings;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import crypto.StringUtils;
import message.parse.DisplayOptions;
import app.eula.EulaConfig;
import app.items.OnlineHelpItem;
import app.items.SeparatorItem;
import app.items.ServiceEntry;
import app.items.TextSeparator;
import screens.AddInstanceScreen;
import screens.BiometricFaceScreen;
import screens.BiometricFingerprintScreen;
import screens.ChangePasswordScreen;
import screens.DeleteInstanceScreen;
import screens.InformationScreen;
import screens.LanguagesScreen;
import screens.OfflineTimeSyncScreen;
import screens.OnlineTimeSyncScreen;
import screens.ProviderInfoScreen;
import screens.ReactivationHolder;
import screens.RenameInstanceScreen;
import screens.SettingsScreen;
import screens.TokenDerivationScreen;
import activation.RequestEntry;
import transaction.PendingTransaction;
import transaction.TransactionField;

import app.style.ActivationTemplate;
import app.style.ClipboardText;
import app.style.FieldLabel;
import app.style.MenuItemStyle;
import app.style.StyleSet;
import app.style.TextElement;
import app.style.TextStyle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import models.ActionButton;
import models.ButtonModel;
import models.ButtonPairModel;
import models.CopyableOtpModel;
import models.LabeledValueModel;
import models.LicenseTextModel;
import models.MenuButtonModel;
import models.OptionModel;
import models.ProgressInfo;
import models.SectionModel;
import models.TextFieldModel;
import models.TimestampModel;

/**
 * Holds only static builders. Dismissing commands are built with 0 and true, confirming OK
 * commands with 17 on form screens and with 23 and true on list screens; menu buttons carry either
 * a fixed number or a base number plus a position.
 */
public final class ScreenFactory
{
    /**
     * Screen index 26, the same number the settings menu gives its RenameInstanceScreen entry. The
     * single text field is prefilled with the label of the card selected in the flow manager, so a
     * card must be selected before this is called. Cancel and OK follow the usual 0/true and 17
     * pattern.
     */
    public static ItemDescriptor createRenameInstanceScreen() {
        ActivationTemplate screen = AbstractCustomizationManager.getActiveProfile().getSettings().getRenameScreen();
        ItemDescriptor desc = createBaseScreen(screen);
        desc.setIndex(26);

        desc.addItem(new TextFieldModel(
            13,
            screen.getField("RenameInstance"),
            40,
            false, false, false,
            AbstractFlowManager.getInstance().getSelectedCard().getLabel()
        ));

        desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
        desc.addCommand(new ActionButton(screen.getButton("OK"), 17));

        return desc;
    }
    /**
     * Result screen for an action, index 18. addResultFields supplies the result rows, the
     * visibility flag and the Back or Exit command. An Action command with 10 is added only when
     * the screen settings ask for progress. The settings menu entry is appended only when no
     * verification is required and TransactionRules reports list items.
     */
    public static ItemDescriptor createResponseScreen(ActionScreen screen, PairedResponse response) {
        ItemDescriptor desc = createBaseScreen(screen);
        desc.setIndex(18);

        addResultFields(desc, response, screen, screen.getSettings());

        if (screen.getSettings().isShowProgress()) {
            desc.addCommand(new ActionButton(screen.getButton("Action"), 10));
        }

        // This is the same condition createDataFieldsScreen uses for the settings entry, while
        // createHomeScreen adds that entry on hasListItems() alone. The entry gets the fixed
        // number 9 and the settings' enabled state as its last argument.
        if (!TransactionRules.isVerificationRequired() && TransactionRules.hasListItems()) {
            SettingsScreen settings = AbstractCustomizationManager.getActiveProfile().getSettings();
            MenuButtonModel menuItem = new MenuButtonModel(settings.getMenuItemStyle(), 9, true, settings.isEnabled());
            desc.addItem(menuItem);
        }

        return desc;
    }
    /**
     * Transaction screen without message content: base chrome plus the block from
     * addTransactionButtons, which also sets the index to 46.
     */
    public static ItemDescriptor createTransactionScreen(SecureTransactionScreen screen) {
        return addTransactionButtons(screen, createBaseScreen(screen));
    }
    /**
     * Same as createTransactionScreen, but the chrome comes from createContentScreen, so the
     * decoded message section and any warning appear above the accept/deny header. Both variants
     * end with index 46.
     */
    public static ItemDescriptor createTransactionContentScreen(SecureTransactionScreen screen, DisplayOptions options) {
    	return addTransactionButtons(screen, createContentScreen(screen, options));
    }
    /**
     * Uses the template-less chrome, so no title is set. The retry limit goes into setDuration.
     * The subtitle is copied from the screen background here because createTitledScreen does not
     * set one.
     */
    public static ItemDescriptor createTransactionInfoScreen(SecureTransactionScreen screen)
    {       
        ItemDescriptor desc = createTitledScreen(screen.getRetryLimit());
        desc.setIndex(38);
        desc.setSubtitle(screen.getBackground());
        return desc;
    }
    /**
     * Content screen with index 39: the message rows from createContentScreen, an optional
     * password field, then commands whose form depends on the concrete template class.
     */
    public static ItemDescriptor createMessageScreen(ActivationTemplate screen, DisplayOptions options)
    {        
        ItemDescriptor desc = createContentScreen(screen, options);
        desc.setIndex(39);
        
        // The password field appears only when offline use is allowed. Its length comes from the
        // active instance's count, the same source as the other password fields in this class.
        if (TransactionRules.canUseOffline())
        {
        	int length = StorageManager.getActiveInstanceInfo().getCount();
            desc.addItem(new TextFieldModel(2, screen.getField("Password"), length, TransactionRules.isLevelThree(), true));
        }
           
        desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
        // For a TransactionSigningScreen the confirming control depends on isListLoaded. A loaded
        // list gets an Accept/Deny pair with 30 and 31 as an item and no OK command. Otherwise a
        // press-OK message row and an OK command with 17 are added. Any other template gets OK
        // with an explicit false third argument.
        if(screen instanceof TransactionSigningScreen)
        {
        	TransactionSigningScreen s = (TransactionSigningScreen)screen;
        	if (s.isListLoaded())
        	{
        		ButtonPairModel tsd = new ButtonPairModel(s.getButton("Accept"), 30, s.getButton("Deny"), 31);
        		desc.addItem(tsd);
        	}
        	else
        	{
        		desc.addItem(new CopyableOtpModel("PressOkMessage", screen.getLabel("PressOkMessage")));
        		desc.addCommand(new ActionButton(s.getButton("OK"), 17));
        	}
        }
        else 
        {
            desc.addCommand(new ActionButton(screen.getButton("OK"), 17, false));
        }
       
        return desc;
    }
    /**
     * Result display built on createContentScreen, index 40. The response row appears only when
     * response is non-null and its primary text is not empty. When useMarkers is set, that text
     * first goes through StringUtil.formatWithMask with marked as the second argument. remaining
     * feeds the ProgressInfo row shown below the response.
     */
    public static ItemDescriptor createResultScreen(ActivationTemplate screen, 
    		DisplayOptions options, 
    		PairedResponse response, 
    		boolean hasResponse, 
    		boolean useMarkers, 
    		String marked,
    		int remaining)
    {        
        ItemDescriptor desc = createContentScreen(screen, options);
        // Must follow createContentScreen, which sets visibility to false; this screen turns it
        // back on.
        desc.setVisible(true);
        desc.setIndex(40);
        
        if (response != null)
        {
            String resultResponse = response.getPrimary();
            if(StringUtils.isEmpty(resultResponse) == false)            	            	
            {       
                if(useMarkers)
                {
                    resultResponse = StringUtil.formatWithMask(resultResponse, marked);
                }
                
                TextElement content = new TextElement(resultResponse);
                StyleSet styleSet = screen.getDynamic("ResultResponse");
                content.setStyle(styleSet.getStyle());
                
                // When the activation settings report ready, the row also carries the clipboard
                // value of the ClipboardCopyResponse label. That label is cast to ClipboardText,
                // so a label of another class throws ClassCastException here.
                if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
                {
                    ClipboardText clipboard = (ClipboardText) screen.getLabel("ClipboardCopyResponse");
                    desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content, clipboard.getClipboardValue()));
                }
                else
                {
                	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content));
                }
                
                // The remaining-time row is added only together with a response row. Its color is
                // the theme's text color, read again through the profile.
                desc.addItem(new ProgressInfo("ResultRemainingTime", screen.getLabel("ResultRemainingTime"), remaining, AbstractCustomizationManager.getActiveProfile().getActivationSettings().getThemeSettings().getTextColor()));
            }
        }

        // Exit replaces Back only when mode two and a selected item both hold.
        if (TransactionRules.isModeTwo() && TransactionRules.hasSelectedItem())
        {
        	desc.addCommand(new ActionButton(screen.getButton("Exit"), 0, true));
        }
        else
        {
        	desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
        }
        
        // hasResponse adds the press-OK row and an OK command whether or not a response row was
        // shown above.
        if (hasResponse)
        {
            desc.addItem(new CopyableOtpModel("PressOkMessage", screen.getLabel("PressOkMessage")));
            desc.addCommand(new ActionButton(screen.getButton("OK"), 17, false));
        }

        return desc;
    }
    /**
     * Main menu, index 21, built from the activation profile's items in list order. Each item kind
     * has its own counter and number range: sections from 1000, online help items from 2000,
     * service entries from 3000. Text separators get keys text_separator_1, text_separator_2 and
     * so on. For the items [section, separator, help, section] the sections get 1000 and 1001, the
     * separator gets text_separator_1 and the help item gets 2000.
     */
    public static ItemDescriptor createMainMenuScreen() {
        ActivationProfile activationProfile = AbstractCustomizationManager.getActiveProfile().getActivations();
        ItemDescriptor desc = createBaseScreen(activationProfile);
        desc.setIndex(21);
        
        List<Object> menuItems = activationProfile.getItems();
        int textIndex = 1;
        int customIndex = 0;
        int activationIndex = 0;
        int selectIndex = 0;
        MenuButtonModel menItem;
        // Holds AbstractFlowManager.isLocked(). When it is true, every section is listed
        // regardless of the single-choice test below.
        boolean hasValidCards = AbstractFlowManager.getInstance().isLocked();
        
        for (int i = 0; i < menuItems.size(); i++) {
            Object item = menuItems.get(i);
            
            // An item that matches none of the four instanceof tests adds no row.
            if (item instanceof ActivationSection) {
                ActivationSection section = (ActivationSection) item;		            
                // A section is hidden when hasSingleChoice holds and the flow is not locked.
                // customIndex still advances for a hidden section, so later sections keep numbers
                // tied to their position among all sections. With a hidden section A followed by
                // section B, B gets 1001, not 1000.
                if (!TransactionRules.hasSingleChoice(section, activationProfile.hasItems()) || hasValidCards) {
	               menItem = new MenuButtonModel(section.getMenuItemStyle(), customIndex + 1000);
	               desc.addItem(menItem);
               }
                customIndex++;
            } else if (item instanceof TextSeparator) {
            	desc.addItem(new CopyableOtpModel("text_separator_" + textIndex++, ((TextSeparator)item).getTextElement()));
            } else if (item instanceof OnlineHelpItem) {
            	ActivationTemplate question = (OnlineHelpItem)item;
            	menItem = new MenuButtonModel(question.getMenuItemStyle(), activationIndex + 2000);
                desc.addItem(menItem);
                activationIndex++;
            } else if (item instanceof ServiceEntry) {
            	ActivationTemplate question = (ServiceEntry)item;
            	menItem = new MenuButtonModel(question.getMenuItemStyle(), selectIndex + 3000);
                desc.addItem(menItem);
                selectIndex++;
            }
        }
        
        // Back is offered at level two, or when hasFlag holds and more than one entry exists;
        // every other case gets Exit.
        if (TransactionRules.isLevelTwo() || (TransactionRules.hasFlag() && TransactionRules.countEntries() > 1))
	    {
        	desc.addCommand(new ActionButton(activationProfile.getButton("Back"), 0, true));
	    }
	    else
	    {
	    	desc.addCommand(new ActionButton(activationProfile.getButton("Exit"), 0, true));                   
	    }
        
        return desc;
    }
    /**
     * Template-less screen with index 16 whose duration is the UI settings' maximum attempts.
     * addBackButton sets the subtitle and adds Back only when a choice is needed, so without one
     * the screen has no command at all.
     */
    public static ItemDescriptor createOperationInfoScreen(ActivityContext activity)
    {       
        StandardActivation standardActivation = activity.getParameters();
        ItemDescriptor desc = createTitledScreen(standardActivation.getUiSettings().getMaxAttempts());
        desc.setIndex(16);
        addBackButton(desc, standardActivation);
        return desc;
    }
    /**
     * Activation entry screen, index 30. It holds the password creation fields from
     * addCreatePassword, driven by the active instance's flag and count, then a dismiss command
     * and OK.
     */
    public static ItemDescriptor createActivationScreen(ActivityContext context)
    {        
        StandardActivation standardActivation = context.getParameters();
        ExtraActivationData extra = context.getExtraData();
        ItemDescriptor desc = createBaseScreen(standardActivation);
        desc.setIndex(30);
        FadDocument item = StorageManager.getActiveInstanceInfo();
        addCreatePassword(desc, extra, item.isFlagged(), item.getCount());

        // Back wins when the activation is locked, TransactionRules is waiting, or hints are
        // shown. Otherwise it is Cancel when a choice is needed, else Exit, which is the same
        // split addExitButtons makes. OK with 17 is added in every case.
        if (standardActivation.isLocked() || TransactionRules.isWaiting() || standardActivation.getUiSettings().isShowHints())
        {
        	desc.addCommand(new ActionButton(standardActivation.getButton("Back"), 0, true));
        }
        else
        {
            if (TransactionRules.needsChoice())
            {
            	desc.addCommand(new ActionButton(standardActivation.getButton("Cancel"), 0, true));
            }
            else    
            {
            	desc.addCommand(new ActionButton(standardActivation.getButton("Exit"), 0, true));
            }
        }
        desc.addCommand(new ActionButton(standardActivation.getButton("OK"), 17));

        return desc;
    }
    /**
     * Activation data entry screen, index 15. Each field has three outcomes: added without a value
     * when its show flag holds, added prefilled with the passed value when hidden is true, or left
     * out. Extra fields depend on feature tests: the activation password on a locked activation,
     * the event counter when progress is shown, the user identifier while waiting, and the
     * challenge when the current state and the first card both pass.
     */
    public static ItemDescriptor createActivationDataScreen(ActivityContext context, 
    		String serial, 
    		String code, 
    		String pwd, 
    		String identifier, 
    		String remaining, 
    		String challenge,
    		boolean enabled)
    {        
        StandardActivation standardActivation = context.getParameters();
        ActivationTemplate extra = context.getExtraData();
        ItemDescriptor desc = createBaseScreen(standardActivation);
        desc.setIndex(15);
        // Read from isShowHints(). When true, fields that would otherwise be skipped are added
        // prefilled with the supplied values.
        boolean hidden = standardActivation.getUiSettings().isShowHints();

        // Without a locked flow every field is editable; otherwise only the empty ones are
        boolean showAll = !AbstractFlowManager.getInstance().isLocked();
        boolean showSerial = showAll || StringUtils.isEmpty(serial);
        boolean showActivationPassword = showAll || StringUtils.isEmpty(pwd);
        boolean showActivationCode = showAll || StringUtils.isEmpty(code);
        boolean showEventCounter = showAll || StringUtils.isEmpty(remaining);
        boolean showIdentifier = showAll || StringUtils.isEmpty(identifier);
        boolean showChallenge = showAll || StringUtils.isEmpty(challenge);

        FadDocument instance = StorageManager.getActiveInstanceInfo();
        // For an instance that is not type zero, the serial is its label without the first three
        // characters, so that label needs at least three characters or substring throws. A
        // type-zero instance uses the serial argument. The sixth argument is true exactly for the
        // non-type-zero case.
        if( showSerial)
        {
        	String sn = !instance.isTypeZero() ? instance.getLabel().substring(3) : serial;
        	desc.addItem(new TextFieldModel(9, standardActivation.getField("SerialNumber"), 7, false, false, !instance.isTypeZero(), sn));
        }
        else if(hidden)
        {
        	// Prefilled serial. A serial longer than 7 characters passes 10 instead of 7: an
        	// 8-character serial passes 10, a 7-character one passes 7. This branch runs only
        	// after isEmpty(serial) returned false, and serial.length() needs a non-null value.
        	desc.addItem(new TextFieldModel(9, standardActivation.getField("SerialNumber"), serial.length() > 7 ? 10 : 7, false, false, true, serial));
        }
        if (standardActivation.isLocked())
        {
        	if(showActivationPassword)
        		desc.addItem(new TextFieldModel(5, standardActivation.getField("ActivationPassword"), 40, false, false));
        	else if(hidden)
        	{
        		desc.addItem(new TextFieldModel(5, standardActivation.getField("ActivationPassword"), 40, false, false, false, pwd));
        	}
                    
        }
        // Length comes from TransactionRules.getDigitLength(). The fourth argument is the negation
        // of the instance's lock state, as for the event counter field below.
        if(showActivationCode)
        	desc.addItem(new TextFieldModel(3, standardActivation.getField("ActivationCode"), TransactionRules.getDigitLength(), !instance.isLocked(), false));
        else if(hidden)
        {
        	desc.addItem(new TextFieldModel(3, standardActivation.getField("ActivationCode"), TransactionRules.getDigitLength(), !instance.isLocked(), false, false, code));
        }
        // Password creation fields sit between the code and the counter. They appear only when the
        // instance flag is set and the password is not deferred.
        addCreatePasswordIfNeeded(desc, extra, instance.isFlagged(), instance.getCount());
        if (standardActivation.getUiSettings().isShowProgress())
        {
            if(showEventCounter)
            	desc.addItem(new TextFieldModel(8, standardActivation.getField("EventReactivationCounter"), 91, !instance.isLocked(), false));
            else if(hidden)
            {
            	desc.addItem(new TextFieldModel(8, standardActivation.getField("EventReactivationCounter"), 91, !instance.isLocked(), false, false, remaining));
            }   
        }
        if (TransactionRules.isWaiting())
        {
            if (showIdentifier)
            	desc.addItem(new TextFieldModel(4, extra.getField("UserIdentifier"), 40, false, false));
            else if(hidden || !enabled)
            	desc.addItem(new TextFieldModel(4, extra.getField("UserIdentifier"), 40, false, false, false, identifier));
        }
        // The challenge length is the first hash byte of the instance seed chosen by the profile's
        // retry count; the byte is widened to an int for the constructor.
        if ((TransactionRules.isCurrentOk() && TransactionRules.isFirstCardValid()))
        {
            ResponseConfig parent = context.getProfile();
            if(showChallenge)
            	desc.addItem(new TextFieldModel(11, parent.getField("Challenge"), instance.getSeed(parent.getRetryCount()).getHashBytes()[0], false, false));
            else if(hidden)
            {
            	desc.addItem(new TextFieldModel(11, parent.getField("Challenge"), instance.getSeed(parent.getRetryCount()).getHashBytes()[0], false, false, false, challenge));
            }   
        }

        // Closes with Cancel or Exit, then OK, from addExitButtons.
        addExitButtons(desc, standardActivation);

        return desc;
    }
    
    /**
     * Confirmation screen, index 28: password creation fields from the active instance's flag and
     * count, then Back and OK. Unlike createPasswordSetupScreen, the dismiss command here is
     * always Back.
     */
    public static ItemDescriptor createConfirmationScreen(ExtraActivationData extra)
    {        
        ItemDescriptor desc = createBaseScreen(extra);
        desc.setIndex(28);

        FadDocument item = StorageManager.getActiveInstanceInfo();
        addCreatePassword(desc, extra, item.isFlagged(), item.getCount());

        desc.addCommand(new ActionButton(extra.getButton("Back"), 0, true));
        desc.addCommand(new ActionButton(extra.getButton("OK"), 17));

        return desc;
    }

    /**
     * Read-back variant of the activation data screen, index 9. The serial, code, counter,
     * identifier and challenge rows are always prefilled with their arguments when their feature
     * test passes; they are not conditionally shown. The serial label comes from the fallback
     * chain below.
     */
    public static ItemDescriptor createActivationDetailsScreen(ActivityContext context, String serial, String code, String remaining, String identifier, String challenge)
    {        
        StandardActivation standardActivation = context.getParameters();
        ActivationTemplate extra = context.getExtraData();
        ItemDescriptor desc = createBaseScreen(standardActivation);
        desc.setIndex(9);

        FadDocument instance = StorageManager.getActiveInstanceInfo();

        // The label is the serial argument when that is not empty. Otherwise a non-type-zero
        // instance gives its label, cut by its first three characters unless the UI settings are
        // enabled. Otherwise it is null. Example: empty serial, a 10-character instance label and
        // disabled settings give the last 7 characters, matching the 7 passed for the field below.
        String instanceLabel;
        if (!StringUtils.isEmpty(serial))
        {
        	instanceLabel = serial;
        }
        else if (!instance.isTypeZero())
        {
        	instanceLabel = instance.getLabel();
        	if (!standardActivation.getUiSettings().isEnabled())
        	{
        		instanceLabel = instanceLabel.substring(3);
        	}
        }
        else
        {
        	instanceLabel = null;
        }

        // With the UI settings enabled the field gets 10 and the uncut label. Disabled gives 7,
        // the cut label and true as the fourth argument.
        if (standardActivation.getUiSettings().isEnabled())
        {
        	desc.addItem(new TextFieldModel(9, standardActivation.getField("SerialNumber"), 10, false, false, !instance.isTypeZero(), instanceLabel));
        }
        else
        {
        	desc.addItem(new TextFieldModel(9, standardActivation.getField("SerialNumber"), 7, true, false, !instance.isTypeZero(), instanceLabel));
        }
        
        desc.addItem(new TextFieldModel(3, standardActivation.getField("ActivationCode"), TransactionRules.getDigitLength(), !instance.isLocked(), false, false, code));
        addCreatePasswordIfNeeded(desc, extra, instance.isFlagged(), instance.getCount());
        if (standardActivation.getUiSettings().isShowProgress())
        {
        	desc.addItem(new TextFieldModel(8, standardActivation.getField("EventReactivationCounter"), 91, !instance.isLocked(), false, false, remaining));
        }
        if (TransactionRules.isWaiting())
        {
        	desc.addItem(new TextFieldModel(4, extra.getField("UserIdentifier"), 40, false, false, false, identifier));
        }
        // Same challenge length derivation as in createActivationDataScreen: the first hash byte
        // of the seed selected by the profile's retry count.
        if (TransactionRules.isCurrentOk() && TransactionRules.isFirstCardValid())
        {
            ResponseConfig parent = context.getProfile();
            desc.addItem(new TextFieldModel(11, parent.getField("Challenge"), instance.getSeed(parent.getRetryCount()).getHashBytes()[0], false, false, false, challenge));
        }

        // No break targets the label run, so this block runs as plain statements; the same holds
        // for every run block in this class.
        run:
        {
            addExitButtons(desc, standardActivation);
        }

        return desc;
    }
    /**
     * Passes null for all five values, so the serial falls back to the instance label and the
     * other rows are prefilled with null.
     */
    public static ItemDescriptor createActivationDetailsDefaultScreen(ActivityContext context)
    {
        return createActivationDetailsScreen(context, null, null, null, null, null);
    }
    
    /**
     * Like createOperationInfoScreen but with index 11 and a duration from
     * getOptions().getMaxAttempts() instead of the UI settings.
     */
    public static ItemDescriptor createOperationBackScreen(ActivityContext context) {
        StandardActivation standardActivation = context.getParameters();
        ItemDescriptor desc = createTitledScreen(standardActivation.getOptions().getMaxAttempts());
        desc.setIndex(11);

        addBackButton(desc, standardActivation);

        return desc;
    }
    
    /**
     * Index 10. Each of the three fields needs both its caller flag and a template test: the
     * identifier needs fingerprint enabled, the authorization code needs face enabled, the
     * activation password needs a locked activation. All three are prefilled with the matching
     * argument.
     */
    public static ItemDescriptor createIdentifierScreen(StandardActivation standardActivation,
                                                        boolean showIdentifier,
                                                        boolean showAuthorizationCode,
                                                        boolean showActivationPassword,
                                                        String identifier,
                                                        String authorizationCode,
                                                        String activationPassword)
    {        
        ItemDescriptor desc = createBaseScreen(standardActivation);
        desc.setIndex(10);

        if (standardActivation.getOptions().isFingerprintEnabled() && showIdentifier)
        {
        	desc.addItem(new TextFieldModel(7, standardActivation.getField("Identifier"), 40, false, false, false, identifier));
        }

        if (standardActivation.getOptions().isFaceEnabled() && showAuthorizationCode)
        {
        	desc.addItem(new TextFieldModel(6, standardActivation.getField("AuthorizationCode"), 40, false, false, false, authorizationCode));
        }

        if (standardActivation.isLocked() && showActivationPassword)
        {
        	desc.addItem(new TextFieldModel(5, standardActivation.getField("ActivationPassword"), 40, false, false, false, activationPassword));
        }

        run:
        {
            addExitButtons(desc, standardActivation);
        }

        return desc;
    }
    /**
     * Allows every field the template permits, with no prefill values.
     */
    public static ItemDescriptor createIdentifierDefaultScreen(StandardActivation standardActivation)
    {        
        return createIdentifierScreen(standardActivation, true, true, true, null, null, null);
    }
    
    /**
     * Password setup screen, index 29. The caller supplies whether a password exists and the
     * length, instead of this method reading the active instance.
     */
    public static ItemDescriptor createPasswordSetupScreen(ExtraActivationData extra, String userIdentifier, boolean pwdExist, int instanceLabelSize)
    {        
        ItemDescriptor desc = createBaseScreen(extra);
        desc.setIndex(29);

        addCreatePassword(desc, extra, pwdExist, instanceLabelSize);

        // Back appears only when the activations are ready and a non-empty user identifier was
        // given. Otherwise it is Cancel when a choice is needed, else Exit, followed in all cases
        // by OK.
        if (AbstractCustomizationManager.getActiveProfile().getActivations().isReady() && StringUtils.isEmpty(userIdentifier) == false)
        {
            desc.addCommand(new ActionButton(extra.getButton("Back"), 0, true));
        }
        else if (TransactionRules.needsChoice())
        {
            desc.addCommand(new ActionButton(extra.getButton("Cancel"), 0, true));
        }
        else
        {
            desc.addCommand(new ActionButton(extra.getButton("Exit"), 0, true));
        }
        desc.addCommand(new ActionButton(extra.getButton("OK"), 17));

        return desc;
    }
    /**
     * Index 12. Password creation fields are skipped when deferred. The user identifier field is
     * added when the activations are ready and editable is true, prefilled with identifier.
     */
    public static ItemDescriptor createUserIdScreen(ActivityContext context, String identifier, boolean pwdExist, int instanceLabelSize, boolean editable)
    {        
        StandardActivation standardActivation = context.getParameters();
        ActivationTemplate extra = context.getExtraData();
        ItemDescriptor desc = createBaseScreen(standardActivation);
        desc.setIndex(12);

        addCreatePasswordIfNeeded(desc, extra, pwdExist, instanceLabelSize);

        if (AbstractCustomizationManager.getActiveProfile().getActivations().isReady() && editable)
        {
        	desc.addItem(new TextFieldModel(4, extra.getField("UserIdentifier"), 40, false, false, false, identifier));
        }

        addExitButtons(desc, standardActivation);

        return desc;
    }
    /**
     * Server time screen, index 22, built from the offline time template.
     */
    public static ItemDescriptor createServerTimeScreen() {
        ActivationTemplate timeSync = AbstractCustomizationManager.getActiveProfile().getSettings().getOfflineTimeScreen();
        ItemDescriptor desc = createBaseScreen(timeSync);
        desc.setIndex(22);
                
        // The 1000L literal makes the product a long before it is added to the millisecond clock,
        // so it cannot overflow int. A remaining time of 90 gives a timestamp 90,000 ms ahead of
        // now.
        long currentTime = System.currentTimeMillis() + (AbstractFlowManager.getInstance().getRemainingTime() * 1000L);
        desc.addItem(new TimestampModel(timeSync.getLabel("ServerTime"), currentTime));
        
        desc.addCommand(new ActionButton(timeSync.getButton("Cancel"), 0, true));
        desc.addCommand(new ActionButton(timeSync.getButton("OK"), 17));
        
        return desc;
    }
    
    /**
     * Transaction details screen, index 8. After an optional password field, it lists each
     * non-hidden field of the transaction as a styled text row, in field order.
     */
    public static ItemDescriptor createTdsDetailsScreen(TransactionSigningScreen screen, PendingTransaction transaction)
    {        
        FadDocument instance = StorageManager.getActiveInstanceInfo();

        ItemDescriptor desc = createBaseScreen(screen);
        desc.setIndex(8);

        if (TransactionRules.canUseOffline())
        {
        	desc.addItem(new TextFieldModel(2, screen.getField("Password"), instance.getCount(), TransactionRules.isLevelThree(), true));
        }
        
        for (int i = 0; i < transaction.getFields().size(); i++)
        {
        	// Each element is cast to TransactionField, and getFields() is called again on every
        	// pass.
        	TransactionField field = (TransactionField)transaction.getFields().get(i);
        	
        	// Hidden fields produce no row at all.
        	if(field.isHidden() == true)
        		continue;
        	
        	StyleSet styleSet = screen.getDynamic("TDSDetails");
            TextElement content = new TextElement(field.getValue());
            
            // Copy the text style of the style group and override alignment, bold and italic
            // with the values from the field
            TextStyle tempStyle = styleSet.getStyle().copy();
            tempStyle.setAlign(field.getAlignment());
            tempStyle.setBold(field.isBold());
            tempStyle.setItalic(field.isItalic());
            
            content.setStyle(tempStyle);
            // Passes a null key, as createContentScreen and createListScreen do for their
            // unlabelled rows.
            desc.addItem(new CopyableOtpModel(null, content));
        }

        run:
        {
        	desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
            // A loaded list adds the Accept/Deny pair (30, 31) as an item, and the screen then has
            // no OK command. Otherwise OK with 17 follows Cancel.
            if(screen.isListLoaded())
            {
            	ButtonPairModel tsd = new ButtonPairModel(screen.getButton("Accept"), 30, screen.getButton("Deny"), 31);
                desc.addItem(tsd);
            }
        	else
        		desc.addCommand(new ActionButton(screen.getButton("OK"), 17));
        }

        return desc;
    }
    
    /**
     * Index 7. The password field is always present here, unlike on the screens that guard it with
     * canUseOffline.
     */
    public static ItemDescriptor createPasswordEntryScreen(TransactionSigningScreen screen)
    {        
        FadDocument instance = StorageManager.getActiveInstanceInfo();

        ItemDescriptor desc = createBaseScreen(screen);
        desc.setIndex(7);
        
        desc.addItem(new TextFieldModel(2, screen.getField("Password"), instance.getCount(), TransactionRules.isLevelThree(), true));

        run:
		{
			desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
			desc.addCommand(new ActionButton(screen.getButton("OK"), 17));
		}

        return desc;
    }
    
    /**
     * Index 13: one menu button per pending transaction, captioned with its name, numbered from
     * 200 by list position, so the third entry gets 202. Every button shares the TDSList style.
     */
    public static ItemDescriptor createTdsListScreen(TransactionSigningScreen screen, List<PendingTransaction> entryList)
    {
        ItemDescriptor desc = createBaseScreen(screen);
        desc.setIndex(13);

        StyleSet styleSet = screen.getDynamic("TDSList");

        for (int i = 0; i < entryList.size(); i++)
        {
        	MenuItemStyle itemStyle = new MenuItemStyle(entryList.get(i).getName());
        	itemStyle.setStyle(styleSet.getStyle());
        	MenuButtonModel menItem = new MenuButtonModel(itemStyle, i + 200);
            desc.addItem(menItem);
        }

        desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
        desc.addCommand(new ActionButton(screen.getButton("OK"), 23, true));

        return desc;
    }
    /**
     * Index 20: the result rows plus an Action command with 10 added every time, where
     * createResponseScreen adds it only when progress is shown.
     */
    public static ItemDescriptor createActionScreen(TransactionSigningScreen screen, PairedResponse response) {
        ItemDescriptor desc = createBaseScreen(screen);
        desc.setIndex(20);
        
        addResultFields(desc, response, screen, screen.getSettings());
        desc.addCommand(new ActionButton(screen.getButton("Action"), 10));

        return desc;
    }
    /**
     * Challenge entry screen, index 19, built from the settings' token screen: an optional
     * password field, then a challenge field when the first card is valid.
     */
    public static ItemDescriptor createChallengeScreen()
    {        
        ItemDescriptor desc;
        FadDocument instance = StorageManager.getActiveInstanceInfo();

        ActivationTemplate screen = AbstractCustomizationManager.getActiveProfile().getSettings().getTokenScreen();
        
        desc = createBaseScreen(screen);
        desc.setIndex(19);
        
        if (TransactionRules.canUseOffline())
        {
        	desc.addItem(new TextFieldModel(2, screen.getField("Password"), instance.getCount(), TransactionRules.isLevelThree(), true));
        }
        if (TransactionRules.isFirstCardValid())
        {
            // The seed slot is the retry count of the first activation section's profile. The
            // section list must be non-empty and its first element an ActivationSection, or get or
            // the cast throws.
            int slot = ((ActivationSection)AbstractCustomizationManager.getActiveProfile().getActivations().getActivationSections().get(0)).getProfile().getRetryCount();

            instance = StorageManager.getActiveInstanceInfo();
            SyncResponse.ResponseInfo challenge = instance.getSeed(slot);
        
            // The challenge field length is the first hash byte of that seed, as on the activation
            // screens.
            desc.addItem(new TextFieldModel(11, screen.getField("Challenge"), challenge.getHashBytes()[0], false, false));
        }

        desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
        desc.addCommand(new ActionButton(screen.getButton("OK"), 17));

        return desc;
    }
    // ---------------------------------------------------------------------
    // Builder helpers
    // ---------------------------------------------------------------------

    /**
     * Base screen chrome: title, subtitle, theme-derived colors/images, and notification decoration.
     */
    private static ItemDescriptor createBaseScreen(final ActivationTemplate base)
    {
        ItemDescriptor desc = new ItemDescriptor();

        desc.setTitle(base.getViewTitle());
        desc.setSubtitle(base.getBackground());

        // Theme values go to setters whose names do not match them: foreground color to setColor,
        // accent color to setImage, background color to setTextColor, image scaling to
        // setDescription, and logo, header, background and button images to the primary through
        // quaternary actions. createTitledScreen repeats the same mapping.
        final ThemeSettings theme = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getThemeSettings();
        desc.setColor(theme.getForegroundColor());
        desc.setImage(theme.getAccentColor());
        desc.setTextColor(theme.getBackgroundColor());
        desc.setDescription(theme.getImageScaling());
        desc.setPrimaryAction(theme.getLogoImage());
        desc.setSecondaryAction(theme.getHeaderImage());
        desc.setTertiaryAction(theme.getBackgroundImage());
        desc.setQuaternaryAction(theme.getButtonImage());
        // Starts hidden; builders that want it visible set this afterwards.
        desc.setVisible(false);

        // The notification icon is set only while NotificationManager2 reports pending instances,
        // so one builder can return different descriptors over time.
        if (NotificationManager2.hasPendingInstances())
        	desc.setMessage(theme.getNotificationIcon());

        return desc;
    }
    
    /**
     * Adds Exit/Cancel + OK buttons using generic captions from the provided {@link ActivationTemplate}.
     */
    private static void addExitButtons(final ItemDescriptor desc, final ActivationTemplate screen) {
        if (TransactionRules.needsChoice())
        {
        	desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
        }
        else
        {
        	desc.addCommand(new ActionButton(screen.getButton("Exit"), 0, true));
        }

        desc.addCommand(new ActionButton(screen.getButton("OK"), 17));
    }
    
    /**
     * Screen chrome without a template: checked flag, the given duration and the theme values.
     */
    public static ItemDescriptor createTitledScreen(int retryLimit)
    {
        // Sets no title or subtitle and leaves visibility and the notification icon untouched,
        // unlike createBaseScreen. Callers that need a subtitle set it themselves or through
        // addBackButton.
        ItemDescriptor desc = new ItemDescriptor();

        desc.setChecked(true);
        desc.setDuration(retryLimit);

        final ThemeSettings theme = AbstractCustomizationManager.getActiveProfile().getActivationSettings().getThemeSettings();
        desc.setColor(theme.getForegroundColor());
        desc.setImage(theme.getAccentColor());
        desc.setTextColor(theme.getBackgroundColor());
        desc.setDescription(theme.getImageScaling());
        desc.setPrimaryAction(theme.getLogoImage());
        desc.setSecondaryAction(theme.getHeaderImage());
        desc.setTertiaryAction(theme.getBackgroundImage());
        desc.setQuaternaryAction(theme.getButtonImage());

        return desc;
    }
    
    /**
     * Adds "Create password" and, if required, its confirmation field.
     */
    private static void addCreatePassword(final ItemDescriptor desc, final ActivationTemplate screen, boolean pwdExist, int instanceLabelSize) {
        // Nothing is added when pwdExist is false. When isCompleteFlag holds, the fifth argument
        // is true and the sixth false, and a confirmation field with first argument 14 follows.
        // Otherwise those two arguments are reversed and no confirmation field is added.
        if (pwdExist)
        {	
        	desc.addItem(new TextFieldModel(2, screen.getField("CreatePassword"), instanceLabelSize, TransactionRules.isLevelThree(), TransactionRules.isCompleteFlag(), !TransactionRules.isCompleteFlag()));
        	
	        if (TransactionRules.isCompleteFlag())
	        {
	        	desc.addItem(new TextFieldModel(14, screen.getField("CreatePasswordConfirmation"), instanceLabelSize, TransactionRules.isLevelThree(), true));
	        }
        }
    }
    
    /**
     * Creates a common "content screen" with optional text block (including sections) and a warning block.
     */
    private static ItemDescriptor createContentScreen(final ActivationTemplate screen, final DisplayOptions options)
    {
        // Visibility is already false from createBaseScreen; setting it again keeps this helper's
        // result hidden until a caller such as createResultScreen overrides it.
        ItemDescriptor desc = createBaseScreen(screen);

        desc.setVisible(false);

        // The section is built only for encrypted options. Mode 2 shows the primary part as free
        // text. Mode 0 shows the subject as a title followed by one key/value ButtonModel per
        // pair. Any other mode joins the subject and the secondary text with a newline under the
        // free-text style. The item list stays empty outside mode 0.
        if (options.isEncrypted())
        {	
        	List<ButtonModel> items = new ArrayList<ButtonModel>();
        	
        	TextElement content;
        	
        	if(options.getMode() == 2)
        	{
        		content = TextItemBuilder.buildLabel(options.getPrimary(), screen.getDynamic("FreeText"));
        	}
            else if(options.getMode() == 0)
            {
            	content = TextItemBuilder.buildLabel(options.getSubject(), screen.getDynamic("Title"));
            	
            	StyleSet keyStyle = screen.getDynamic("Keys");
                StyleSet valueStyle = screen.getDynamic("Values");
                
                // Each pair's first and second parts are cast to MessagePart, and getPairs() is
                // read on every pass.
                for (int i = 0; i < options.getPairs().length; i++)
                {
                	MessagePair pair = options.getPairs()[i];

                	TextElement keyContent = TextItemBuilder.buildLabel((MessagePart) pair.getFirst(), keyStyle);
                	TextElement valueContent = TextItemBuilder.buildLabel((MessagePart) pair.getSecond(), valueStyle);
                	ButtonModel mi = new ButtonModel(keyContent, valueContent);
                	items.add(mi);
                }
            }
            else
            {
            	StyleSet styleSet = screen.getDynamic("FreeText");
            	content = TextItemBuilder.buildLabel(options.getSubject(), styleSet);
            	
            	MessagePart msg = options.getSecondary();
            	// getSecondary() must not return null here, or getText throws.
            	content.setText(content.getText() + "\n" + msg.getText());
            }
    		SectionModel section = new SectionModel(
    				new CopyableOtpModel(null, content),
    				items
    				);
    		desc.addItem(section);
        }

        // The warning row does not depend on encryption, so a critical message that is not
        // encrypted yields only the warning row.
        if (options.isCritical())
        {
        	desc.addItem(new CopyableOtpModel("WarningMessage", screen.getLabel("WarningMessage")));
        }
        return desc;
    }
    
    /**
     * Needs both pwdExist and a password that is not deferred; the pwdExist test inside
     * addCreatePassword then always passes.
     */
    private static void addCreatePasswordIfNeeded(ItemDescriptor desc, final ActivationTemplate screen, boolean pwdExist, int instanceLabelSize)
    {
        if (pwdExist && !TransactionRules.isPasswordDeferred())
        {
            addCreatePassword(desc, screen, pwdExist, instanceLabelSize);
        }
    }
    
    /**
     * Fills three placeholders in the copied accept/reject label: the instance name from the
     * selected card's label, the user identifier from its address, and the service name from the
     * screen message. A card must be selected. Then the header row, index 46, the Accept/Deny pair
     * (30, 31) and Back are added; no OK command.
     */
    private static ItemDescriptor addTransactionButtons(final SecureTransactionScreen screen, ItemDescriptor d)
    {
    	TextElement header = screen.getLabel("TransactionAcceptRejectMessage").copy();
        header.setText(StringUtil.replaceAll(header.getText(), "%_InstanceName_%", AbstractFlowManager.getInstance().getSelectedCard().getLabel()));
        header.setText(StringUtil.replaceAll(header.getText(), "%_UserIdentifier_%", AbstractFlowManager.getInstance().getSelectedCard().getAddress()));
        header.setText(StringUtil.replaceAll(header.getText(), "%_ServiceName_%", screen.getMessage()));
    	
    	d.addItem(new CopyableOtpModel("TransactionAcceptRejectMessage", header));               
        d.setIndex(46);
        d.addItem(new ButtonPairModel(screen.getButton("Accept"), 30, screen.getButton("Deny"), 31));
        d.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
        
        return d;
    }
    /**
     * Shared result block: visibility from the sound setting, the response label and value, an
     * optional host code, an optional serial number, a remaining-time row and Back or Exit. Each
     * value row has a clipboard variant, used only when the activation settings are ready. The
     * response is masked with the title when cached, the host code with the subtitle when
     * cancellable.
     */
    private static void addResultFields(final ItemDescriptor desc, final PairedResponse response, final ActivationTemplate screen, final ScreenSettings settings)
    {
        desc.setVisible(settings.isSoundEnabled());

        desc.addItem(new CopyableOtpModel("ResultResponse", screen.getLabel("ResultResponse")));
        
        StyleSet styleSet = screen.getDynamic("ResultResponse");
        String field = response.getPrimary();

        if(settings.isCached())
        {
            field = StringUtil.formatWithMask(field, settings.getTitle());
        }

        TextElement content = new TextElement(field);
        content.setStyle(styleSet.getStyle());
        
        if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
        {
            ClipboardText clipboard = (ClipboardText) screen.getLabel("ClipboardCopyResponse");
        	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content, clipboard.getClipboardValue()));
        }
        else
        {
        	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content));
        }

        // The host code block is skipped when the secondary text is empty.
        field = response.getSecondary();

        if(StringUtils.isEmpty(field) == false)
        {
        	desc.addItem(new CopyableOtpModel("ResultHostCode", screen.getLabel("ResultHostCode")));
            
            styleSet = screen.getDynamic("ResultHostCode");
        
            if(settings.isCancellable())
            {
                field = StringUtil.formatWithMask(field, settings.getSubtitle());
            }

            content = new TextElement(field);
            content.setStyle(styleSet.getStyle());
            
            if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
            {
                ClipboardText clipboard = (ClipboardText) screen.getLabel("ClipboardCopyHostCode");
            	desc.addItem(new CopyableOtpModel("dynamic_ResultHostCode", content, clipboard.getClipboardValue()));
            }
            else
            {
            	desc.addItem(new CopyableOtpModel("dynamic_ResultHostCode", content));
            }
        }
        
        // The serial row shows the active instance label, never masked.
        if (settings.isHidden())
        {
            field = StorageManager.getActiveInstanceInfo().getLabel();

            desc.addItem(new CopyableOtpModel("SerialNumber", screen.getLabel("SerialNumber")));
            
            styleSet = screen.getDynamic("SerialNumber");
        
            content = new TextElement(field);
            content.setStyle(styleSet.getStyle());
            
            if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())            
            {
                ClipboardText clipboard = (ClipboardText) screen.getLabel("ClipboardCopySerial");
            	desc.addItem(new CopyableOtpModel("dynamic_SerialNumber", content, clipboard.getClipboardValue()));
            }
            else
            {
            	desc.addItem(new CopyableOtpModel("dynamic_SerialNumber", content));
            }
        }

        // The countdown uses the settings' timeout seconds and the theme's text color.
        desc.addItem(new ProgressInfo("ResultRemainingTime", screen.getLabel("ResultRemainingTime"), settings.getTimeoutSeconds(), AbstractCustomizationManager.getActiveProfile().getActivationSettings().getThemeSettings().getTextColor()));

        // Add buttons
        if (TransactionRules.isModeTwo() && TransactionRules.hasSelectedItem() && !TransactionRules.hasFlag() && !TransactionRules.hasSecondaryCard())
        {
        	desc.addCommand(new ActionButton(screen.getButton("Exit"), 0, true));
        }
        else
        {
        	desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
        }
    }
    /**
     * Also sets the subtitle, which is how the titled-screen callers get their background. Without
     * needsChoice no command is added.
     */
    private static void addBackButton(final ItemDescriptor desc, final ActivationTemplate screen)
    {
        desc.setSubtitle(screen.getBackground());

        run:
        {
            if (TransactionRules.needsChoice())
            {
            	desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
            }
        }
    }
	
	/**
	 * Home screen, index 1, built from the application list. Menu numbers mix position-based and
	 * fixed values: action screens get i+100, secure transaction screens i+500 and service entries
	 * i+600, where i counts the full item list, while a transaction signing screen always gets 8.
	 * An ActionScreen at position 3 gets 103 even when earlier items were skipped.
	 */
	public static ItemDescriptor createHomeScreen() {
	    ApplicationListScreen template = AbstractCustomizationManager.getActiveProfile().getApplications();
	    ItemDescriptor desc = createBaseScreen(template);
	    desc.setIndex(1);

	    List<Object> menuItems = template.getItems();
	    int customIndex = 1;

	    for (int i = 0; i < menuItems.size(); i++) {
	        Object item = menuItems.get(i);

	        if (item instanceof ActionScreen) {
	            ActionScreen action = (ActionScreen) item;

	            // An action screen is listed only when usable and when its retry count is 2 or 0;
	            // any other count hides it.
	            if (TransactionRules.isEntryUsable(action) && (action.getRetryCount() == 2 || action.getRetryCount() == 0)) {
	                MenuItemStyle menuItem = action.getMenuItemStyle();
	                MenuButtonModel menItem = new MenuButtonModel(menuItem, i + 100);
	                desc.addItem(menItem);
	            }
	        } else if (item instanceof TransactionSigningScreen) {
	            TransactionSigningScreen tdsscreen = (TransactionSigningScreen) item;

	            if (TransactionRules.isItemValid(tdsscreen)) {
	                MenuItemStyle menuItem = tdsscreen.getMenuItemStyle();
	                desc.addItem(new MenuButtonModel(menuItem, 8));
	            }
	        } else if (item instanceof SecureTransactionScreen && TransactionRules.hasSecondaryItem()) {
	            SecureTransactionScreen sc = (SecureTransactionScreen) item;
	            MenuItemStyle menuItem = sc.getMenuItemStyle();
	            desc.addItem(new MenuButtonModel(menuItem, i + 500));
	        } else if (item instanceof SeparatorItem) {
	            SeparatorItem activity = (SeparatorItem) item;
	            desc.addItem(new OptionModel(activity));
	        } else if (item instanceof TextSeparator) { 
	        	// customIndex starts at 1 and counts only separators, giving keys
	        	// text_separator_1, text_separator_2 and so on.
	        	desc.addItem(new CopyableOtpModel("text_separator_" + customIndex++, ((TextSeparator) item).getTextElement()));
	        } else if (item instanceof ServiceEntry) {
	        	ServiceEntry entry = (ServiceEntry) item;
	        	
	        	MenuItemStyle menuItem = entry.getMenuItemStyle();
	        	desc.addItem(new MenuButtonModel(menuItem, i + 600));
	        }
	    }

	    // Settings entry with the fixed number 9 and the settings' enabled state, added on
	    // hasListItems() alone.
	    if (TransactionRules.hasListItems()) {
	        SettingsScreen settings = AbstractCustomizationManager.getActiveProfile().getSettings();

	        MenuButtonModel menItem = new MenuButtonModel(settings.getMenuItemStyle(), 9, true, settings.isEnabled());
	        desc.addItem(menItem);
	    }

	    run:
	    {
	        // The screen becomes cancelable when any entry is true, there is no secondary card and
	        // multi-instance support is enabled.
	        if (TransactionRules.anyEntryTrue()
	                && TransactionRules.hasSecondaryCard() == false
	                && AbstractCustomizationManager.getActiveProfile().getMultiInstance().isEnabled())
	        {
	        	desc.setCancelable(true);
	        }
	    }

	    // When hasFlag returns the same value on both calls, this condition reduces to: no flag
	    // and no secondary card, or not all entries valid. Those cases get Exit, all others Back.
	    if (TransactionRules.hasFlag() == false && (TransactionRules.hasFlag() || TransactionRules.hasSecondaryCard() == false) || TransactionRules.allEntriesValid() == false)
	    {
	    	desc.addCommand(new ActionButton(template.getButton("Exit"), 0, true));
	    }
	    else
	    {
	    	desc.addCommand(new ActionButton(template.getButton("Back"), 0, true));
	    }
	    // OK passes 23 and true, as on the other list screens.
	    desc.addCommand(new ActionButton(template.getButton("OK"), 23, true));

	    return desc;
	}
	/**
	 * Index 44. Channel mode 0 takes the fingerprint template and every other mode the face
	 * template. The password field always passes true for both trailing flags, followed by Cancel
	 * and OK.
	 */
	public static ItemDescriptor createAuthenticationScreen() {

		ActivationTemplate screen;
		if (TransactionRules.getChannelMode() == 0)
			screen = AbstractCustomizationManager.getActiveProfile().getSettings().getFingerprintScreen();
		else
			screen = AbstractCustomizationManager.getActiveProfile().getSettings().getFaceScreen();

		ItemDescriptor desc = createBaseScreen(screen);
		desc.setIndex(44);

		FadDocument instance = StorageManager.getActiveInstanceInfo();

		desc.addItem(new TextFieldModel(2,
				screen.getField("Password"), instance.getCount(),
				TransactionRules.isLevelThree(), true, true));

		desc.addCommand(new ActionButton(screen.getButton("Cancel"),
				0, true));
		desc.addCommand(new ActionButton(screen.getButton("OK"),
				17));

		return desc;
	}

	/**
	 * Settings menu, index 2. Each recognised screen type gets a fixed number: provider 11,
	 * information 12, change password 13, reactivation 14, offline sync 15, online sync 16, token
	 * derivation 19, add instance 25, rename 26, delete 27, languages 400, biometrics 800. Service
	 * entries get i+700 by list position, and separators get numbered keys.
	 */
	public static ItemDescriptor createSettingsScreen()
	{        
		SettingsScreen template = AbstractCustomizationManager.getActiveProfile().getSettings();
		ItemDescriptor desc = createBaseScreen(template);
		desc.setIndex(2);
		List<Object> menuItems = template.getItems();
		int customIndex = 1;

		for (int i = 0; i < menuItems.size(); i++)
		{
			Object item = menuItems.get(i);

			if (item instanceof ProviderInfoScreen)
			{
				ProviderInfoScreen screen = (ProviderInfoScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 11);
	            desc.addItem(menItem);
			}
			else if (item instanceof InformationScreen)
			{
				InformationScreen screen = (InformationScreen)item;

				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 12);
	            desc.addItem(menItem);
			}
			else if (item instanceof ChangePasswordScreen)
			{
				// Change password is skipped when isNotDual holds and otherwise listed only with
				// card selection; its button passes false as the third argument.
				if (TransactionRules.isNotDual())
                {
                    continue;
                }

				ChangePasswordScreen screen = (ChangePasswordScreen)item;
				if (TransactionRules.hasCardSelection())
                {
					MenuItemStyle menuItem = screen.getMenuItemStyle();
		            MenuButtonModel menItem = new MenuButtonModel(menuItem, 13, false);
		            desc.addItem(menItem);
                }
			}
			else if (item instanceof ReactivationHolder)
			{
				// Reactivation takes its style from getReactivation() rather than
				// getMenuItemStyle().
				ReactivationHolder screen = (ReactivationHolder)item;
				MenuItemStyle menuItem = screen.getReactivation();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 14);
	            desc.addItem(menItem);
			}
			else if (item instanceof OnlineTimeSyncScreen)
			{
				OnlineTimeSyncScreen screen = (OnlineTimeSyncScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 16);
	            desc.addItem(menItem);
			}
			else if (item instanceof OfflineTimeSyncScreen)
			{
				OfflineTimeSyncScreen screen = (OfflineTimeSyncScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 15);
	            desc.addItem(menItem);
			}
			else if( item instanceof RenameInstanceScreen)
			{
				RenameInstanceScreen screen = (RenameInstanceScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 26);
	            desc.addItem(menItem);
			}
			else if( item instanceof DeleteInstanceScreen)
			{
				DeleteInstanceScreen screen = (DeleteInstanceScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 27);
	            desc.addItem(menItem);
			}
			else if( item instanceof LanguagesScreen)
			{
				LanguagesScreen screen = (LanguagesScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 400);
	            desc.addItem(menItem);
			}
			else if (item instanceof TextSeparator)
			{
			    desc.addItem(new CopyableOtpModel("text_separator_" + customIndex++, ((TextSeparator) item).getTextElement()));
			}
			else if (item instanceof ServiceEntry)
			{
				ServiceEntry entry = (ServiceEntry) item;
				    	        	
				MenuItemStyle menuItem = entry.getMenuItemStyle();
				desc.addItem(new MenuButtonModel(menuItem, i + 700));
			}
			else if (item instanceof TokenDerivationScreen && TransactionRules.hasDistinctEntries())
            {
				TokenDerivationScreen screen = (TokenDerivationScreen)item;
				MenuItemStyle menuItem = screen.getMenuItemStyle();
				MenuButtonModel menItem = new MenuButtonModel(menuItem, 19);
	            desc.addItem(menItem);
            }
			else if (item instanceof BiometricFingerprintScreen)
            {
				// Fingerprint is listed only in channel mode 0 and face only in mode 1, both with
				// 800, so a given mode lists only one of the two biometric types and other modes
				// list neither. createAuthenticationScreen picks its template from the same mode
				// value.
				if (TransactionRules.getChannelMode() == 0)
                {
					BiometricFingerprintScreen screen = (BiometricFingerprintScreen)item;
                    MenuItemStyle menuItem = screen.getMenuItemStyle();
                    MenuButtonModel menItem = new MenuButtonModel(menuItem, 800, false);
                    desc.addItem(menItem);
                }
                
            }
            else if (item instanceof BiometricFaceScreen)
            {
				if (TransactionRules.getChannelMode() == 1)
                {
					BiometricFaceScreen screen = (BiometricFaceScreen)item;
                    MenuItemStyle menuItem = screen.getMenuItemStyle();
                    MenuButtonModel menItem = new MenuButtonModel(menuItem, 800, false);
                    desc.addItem(menItem);
                }
            }
			else if (item instanceof AddInstanceScreen && TransactionRules.hasFlag())
			{
				AddInstanceScreen screen = (AddInstanceScreen)item;
	            MenuItemStyle menuItem = screen.getMenuItemStyle();
	            MenuButtonModel menItem = new MenuButtonModel(menuItem, 25, false);
	            desc.addItem(menItem);		
			}
		}

		desc.addCommand(new ActionButton(template.getButton("Back"), 0, true));
		desc.addCommand(new ActionButton(template.getButton("OK"), 23, true));

		return desc;
	}
	/**
	 * Index 3. The old password appears only when the instance requires it. The new password and
	 * its optional confirmation follow the isCompleteFlag pattern of addCreatePassword, but pass
	 * isModeThree() where that helper passes isLevelThree().
	 */
	public static ItemDescriptor createPasswordChangeScreen()
	{
		ActivationTemplate screen = AbstractCustomizationManager.getActiveProfile().getSettings().getChangePasswordScreen();        
	    ItemDescriptor desc = createBaseScreen(screen);
	    desc.setIndex(3);
	
	    FadDocument instance = StorageManager.getActiveInstanceInfo();
	    
		if(instance.isRequired())
		{
			desc.addItem(new TextFieldModel(0, screen.getField("OldPassword"), instance.getCount(),TransactionRules.isLevelThree(), true));
		}
		
		desc.addItem(new TextFieldModel(1, screen.getField("NewPassword"), instance.getCount(),TransactionRules.isModeThree(), TransactionRules.isCompleteFlag(), !TransactionRules.isCompleteFlag()));
		if(TransactionRules.isCompleteFlag())
		{
			desc.addItem(new TextFieldModel(14,	screen.getField("ConfirmationPassword"), instance.getCount(), TransactionRules.isModeThree(), true));
		}
		desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
		desc.addCommand(new ActionButton(screen.getButton("OK"), 17));

	    return desc;
	}
	
	/**
	 * Device information screen, index 4. Each key/value table in data becomes labelled rows:
	 * serial with optional sequence number, up to eight application counters, phone GMT time,
	 * client/server time shift, registration identifier and user identifier. A fixed build row and
	 * Back follow. Rows follow table order, and within one table that key order.
	 */
	public static ItemDescriptor createDeviceInfoScreen(List<Hashtable<String, String>> data)
	{
	    ActivationTemplate template = AbstractCustomizationManager.getActiveProfile().getSettings().getInformationScreen();
	    ItemDescriptor desc = createBaseScreen(template);
	    desc.setIndex(4);
	
	    // Used only when allEntriesValid holds. Time and shift are then gathered across all tables
	    // and added once after the loop, the last table holding each key winning. Otherwise they
	    // are added inline per table.
	    String gmtTime = null;
	    String shift = null;
	    
	    for (int i = 0; i < data.size(); i++)
	    {
	        Hashtable<String, String> item = data.get(i);
	
	        if (item.containsKey("SERIALNUMBER"))
	        {
	            String key = "SerialNumber";
	            TextElement label = template.getLabel(key);
	            StyleSet styleSet = template.getDynamic(key);
	            
	            String value = item.get("SERIALNUMBER");
	            
	            // Add the sequence number, if available
	            if(item.containsKey("SEQUENCENUMBER"))
	            {
	            	// Joins the two values with a spaced dash: a serial A with sequence number 2
	            	// gives "A - 2".
	            	value = value + " - " + (String)item.get("SEQUENCENUMBER");
	            }
	            
	            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, value);
	            desc.addItem(itemInfo);
	        }
	        
	        // Checks APPCOUNTER_1 to APPCOUNTER_8; higher numbers are ignored. For APPCOUNTER_3
	        // the label's %_CryptoAppIndex_% becomes 3 and the row key is ApplicationCounter3.
	        for (int k=1; k<=8; k++)
	        {
	        	String counter = "APPCOUNTER_" + k;
	        	
		        if (item.containsKey(counter))
		        {
		            TextElement originalText = template.getLabel("ApplicationCounter");
		            StyleSet styleSet = template.getDynamic("ApplicationCounter");
		            // The placeholder is replaced on the result of copy(), not on the template
		            // label object itself.
		            TextElement text = originalText.copy();
		            text.setText(StringUtil.replaceAll(text.getText(), "%_CryptoAppIndex_%", Long.toString(k)));
		            String value = item.get(counter);
		            LabeledValueModel itemInfo =  new LabeledValueModel("ApplicationCounter" + k, text, "ApplicationCounter" + k, styleSet, value);
		            desc.addItem(itemInfo);
		        }
	        }
	        
	        if (TransactionRules.allEntriesValid())
	        {
	            if (item.containsKey("GMTTIME"))
	            {
	                // GMTTIME must parse as a long, or Long.parseLong throws
	                // NumberFormatException; the number is then formatted by formatUtcTimestamp.
	                gmtTime = StringUtil.formatUtcTimestamp(Long.parseLong(item.get("GMTTIME")));
	            }
	
	            if (item.containsKey("CSTIMESHIFT"))
	            {
	                shift = item.get("CSTIMESHIFT");
	            }
	        }
	        else
	        {
	            if (item.containsKey("GMTTIME"))
	            {
	            	String key = "PhoneGMTTime";
	                TextElement label = template.getLabel(key);
		            StyleSet styleSet = template.getDynamic(key);
		            String value = StringUtil.formatUtcTimestamp(Long.parseLong(item.get("GMTTIME")));
		            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, value);
		            desc.addItem(itemInfo);
	            }
	
	            if (item.containsKey("CSTIMESHIFT"))
	            {
	            	String key = "ClientServerTimeShift";
	            	TextElement label = template.getLabel(key);
		            StyleSet styleSet = template.getDynamic(key);
		            String value = item.get("CSTIMESHIFT");
		            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, value);
		            desc.addItem(itemInfo);
	            }
	        }
	
	        if (item.containsKey("IDENTIFIER"))
	        {
	        	String key = "RegistrationIdentifier";
	        	TextElement label = template.getLabel(key);
	            StyleSet styleSet = template.getDynamic(key);
	            String value = item.get("IDENTIFIER");
	            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, value);
	            desc.addItem(itemInfo);
	        }
	        
	        if (item.containsKey("USERID"))
	        {
	        	String key = "UserIdentifier";
	        	TextElement label = template.getLabel(key);
	            StyleSet styleSet = template.getDynamic(key);
	            String value = item.get("USERID");
	            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, value);
	            desc.addItem(itemInfo);
	        }
	    }
	
	    // Add the GMT time if applicable
	    if (gmtTime != null)
	    {
	       String key = "PhoneGMTTime";
	       TextElement label = template.getLabel(key);
           StyleSet styleSet = template.getDynamic(key);
           LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, gmtTime);
           desc.addItem(itemInfo);
	    }
	    
	    // Add the client/server time shift if applicable
	    if (shift != null)
	    {
	    	String key = "ClientServerTimeShift";
	    	TextElement label = template.getLabel(key);
            StyleSet styleSet = template.getDynamic(key);
            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, shift);
            desc.addItem(itemInfo);
	    }
	    
	    // Add the build version
	    {
	    	String key = "Build";
	    	TextElement label = template.getLabel(key);
            StyleSet styleSet = template.getDynamic(key);
            // The build row shows a string literal, not a value read from data.
            LabeledValueModel itemInfo =  new LabeledValueModel(key, label, key, styleSet, "4.30.9");
            desc.addItem(itemInfo);
	    }
	
	    run:
	    {
	        desc.addCommand(new ActionButton(template.getButton("Back"), 0, true));
	    }
	
	    return desc;
	}
	/**
	 * Index 5: license text from the EULA file name and text style. Decline passes only 0, without
	 * the true that other dismissing commands pass; Accept passes 17.
	 */
	public static ItemDescriptor createLicenseScreen() {
	    EulaConfig template = AbstractCustomizationManager.getActiveProfile().getEula();
	    ItemDescriptor desc = createBaseScreen(template);

	    desc.setIndex(5);

	    desc.addItem(new LicenseTextModel(template.getFileName(), template.getTextStyle()));

	    desc.addCommand(new ActionButton(template.getButton("Decline"), 0));
	    desc.addCommand(new ActionButton(template.getButton("Accept"), 17));

	    return desc;
	}
	/**
	 * Index 6. The field count is the checksum byte of the seed at the screen's selected index.
	 * For each i below it, a field labelled DataField{i+1} with number i+100 is added unless
	 * hasNoErrorsAt says to skip it. A count of 3 with the second skipped gives DataField1 (100)
	 * and DataField3 (102). A count of zero or less adds no fields.
	 */
	public static ItemDescriptor createDataFieldsScreen(ActionScreen screen, String[] dataFields, boolean showError)
	{        
	    FadDocument instance = StorageManager.getActiveInstanceInfo();
	    ItemDescriptor desc = createBaseScreen(screen);
	    desc.setIndex(6);
	
	    if (TransactionRules.canUseOffline())
	    {
	    	desc.addItem(new TextFieldModel(2, screen.getField("Password"), instance.getCount(), TransactionRules.isLevelThree(), true));
	    }
	
	    TextFieldModel item;
	    
	    SyncResponse.ResponseInfo seed = instance.getSeed(screen.getSelectedIndex());
	    byte count = seed.getChecksum();
	
	    if (count != 0)
	    {
	    	// fields, and dataFields when not null, must hold at least count entries, or indexing
	    	// throws.
	    	DataFieldConfig[] fields = screen.getDataFields();
	
	        for (int i = 0; i < count; i++)
	        {
	            if (TransactionRules.hasNoErrorsAt(instance, screen, i))
	            {
	                continue;
	            }
	
	            FieldLabel label = screen.getField("DataField{X}".replace("{X}", "" + (i + 1)));
	            int index = i + 100;
	            // The field length for this index comes from LengthBounds.maxLength.
	            int instanceLabelSize = LengthBounds.maxLength(screen, instance, i);
	            
	  			// Config value 1 adds the field only while the screen is waiting, with true as the
	  			// sixth argument. Value 0 always adds it, with showError there. Any other value
	  			// adds nothing.
	  			if(fields[i].getValue() == 1 && screen.isWaiting() == true)
	                {
	                item = new TextFieldModel(index, label, instanceLabelSize, false, false, true, dataFields == null ? null : dataFields[i]);
		               desc.addItem(item);
	                }
	            else if (fields[i].getValue() == 0)
	            {
	                String value = dataFields == null ? null : dataFields[i];
	                item = new TextFieldModel(index, label, instanceLabelSize, false, false, showError, value);
		            desc.addItem(item);
	            }
	        }
	    }
	
	    if (!TransactionRules.isVerificationRequired() && TransactionRules.hasListItems())
	    {
	    	SettingsScreen settings = AbstractCustomizationManager.getActiveProfile().getSettings();
	        MenuButtonModel menItem = new MenuButtonModel(settings.getMenuItemStyle(), 9, true, settings.isEnabled());
            desc.addItem(menItem);
	    }
	
	    run:
	    {
	        // Exit when no verification is required, otherwise Cancel; OK follows either way.
	        if (!TransactionRules.isVerificationRequired())
	        {
	        	desc.addCommand(new ActionButton(screen.getButton("Exit"), 0, true));
	        }
	        else
	        {
	        	desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
	        }
	        desc.addCommand(new ActionButton(screen.getButton("OK"), 17));
	    }
	
	    return desc;
	}
	
	/**
	 * Index 27. Each language array gives one entry: element 1 is the caption and element 2 the
	 * icon, so every array needs at least three elements. Numbers start at 400, the same number
	 * the settings menu gives its languages entry.
	 */
	public static ItemDescriptor createLanguageScreen() {
		
		ActivationTemplate screen = AbstractCustomizationManager.getActiveProfile().getSettings().getLanguagesScreen();
	    ItemDescriptor desc = createBaseScreen(screen);
	    desc.setIndex(27);
	    
	    List<String[]> list = AbstractCustomizationManager.getInstance().getEntryLists();
	    StyleSet styleSet = screen.getDynamic("LanguageList");
	    
	    for (int i = 0; i < list.size(); i++)
        {
	    	String[] param = (String[])list.get(i);
	    	
        	MenuItemStyle s = new MenuItemStyle(param[1]);
        	s.setIcon(param[2]);
        	s.setStyle(styleSet.getStyle());
	        MenuButtonModel menItem = new MenuButtonModel(s, i + 400);
	        desc.addItem(menItem);
        }

	    // Add buttons and return
	    desc.addCommand(new ActionButton(screen.getButton("Cancel"), 0, true));
	    desc.addCommand(new ActionButton(screen.getButton("OK"), 23, true));
	    
	    return desc;
	}
	/**
	 * Verification screen, index 37. Password, challenge and alias fields appear per the caller's
	 * flags, followed by Cancel or Exit and then OK.
	 */
	public static ItemDescriptor createVerificationScreen(ExtraActivationData extra,
                                                          ResponseConfig configuration,
                                                          boolean showPassword,
                                                          boolean showChallenge,
                                                          boolean showAlias)
    {        
        ItemDescriptor desc = createBaseScreen(extra);
        desc.setIndex(37);

        FadDocument instance = StorageManager.getActiveInstanceInfo();

        if (showPassword)
        {
            int instanceLabelSize = instance.getCount();
            // With distinct entries only a verify field is added; otherwise the create field, plus
            // the confirmation when isCompleteFlag holds. Distinct entries false and the complete
            // flag true give completeFlag true: a CreatePassword field with true and false as
            // trailing arguments, then the confirmation with 14.
            boolean verifyFlag = TransactionRules.hasDistinctEntries();
            boolean completeFlag = TransactionRules.isCompleteFlag() && verifyFlag == false;
            
            if (verifyFlag)
            {
            	desc.addItem(new TextFieldModel(2, extra.getField("VerifyPassword"), instanceLabelSize, TransactionRules.isLevelThree(), true, false));
            }
            else
            {
            	desc.addItem(new TextFieldModel(2, extra.getField("CreatePassword"), instanceLabelSize, TransactionRules.isLevelThree(), completeFlag, !completeFlag));

                if (completeFlag)
                {
                	desc.addItem(new TextFieldModel(14, extra.getField("CreatePasswordConfirmation"), instanceLabelSize, TransactionRules.isLevelThree(), true));
                }
            }
        }
        if (showChallenge)
        {
            // The challenge length is the first hash byte of the seed picked by the
            // configuration's retry count.
            SyncResponse.ResponseInfo challenge = instance.getSeed(configuration.getRetryCount());
            byte cl = challenge.getHashBytes()[0];
            desc.addItem(new TextFieldModel(11, configuration.getField("Challenge"), cl, false, false));
        }
        if (showAlias)
        {
        	// Uses the six-argument constructor, so the alias field has no prefill value.
        	desc.addItem(new TextFieldModel(4, extra.getField("UserIdentifier"), 40, false, false, false));
        }

        run:
        {
            if (TransactionRules.needsChoice())
            {
            	desc.addCommand(new ActionButton(extra.getButton("Cancel"), 0, true));
            }
            else
            {
            	desc.addCommand(new ActionButton(extra.getButton("Exit"), 0, true));
            }
            desc.addCommand(new ActionButton(extra.getButton("OK"), 17));
        }

        return desc;
    }
	
	/**
	 * Index 35: success message, device code, scan message, then Cancel or Exit and Next with 17.
	 * Visibility follows the instance settings' enabled flag.
	 */
	public static ItemDescriptor createMultiDeviceSuccessScreen(InstanceActivation parent, String img)
	{        
	    ItemDescriptor desc = createBaseScreen(parent);
	    desc.setIndex(35);

	    desc.setVisible(parent.getInstanceSettings().isEnabled());

	    CopyableOtpModel item = new CopyableOtpModel("MultiDeviceLicenseActivationSuccess", parent.getLabel("MultiDeviceLicenseActivationSuccess"));
	    desc.addItem(item);

	    StyleSet styleSet = parent.getDynamic("DeviceCode");

	    String display = img;

	    // The code img is masked with the instance name when the settings are replaceable.
	    if(parent.getInstanceSettings().isReplaceable())
	    {
	        display = StringUtil.formatWithMask(display, parent.getInstanceSettings().getInstanceName());
	    }

	    TextElement content = new TextElement(display);
	    content.setStyle(styleSet.getStyle());
	    
	    if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
	    {
	        ClipboardText clipboard = (ClipboardText)parent.getLabel("ClipboardCopyResponse");
	    	desc.addItem(new CopyableOtpModel("dynamic_DeviceCode", content, clipboard.getClipboardValue()));
	    }
	    else
	    {
	    	desc.addItem(new CopyableOtpModel("dynamic_DeviceCode", content));
	    }

	    item = new CopyableOtpModel("MultiDeviceLicenseActivationScanImageMessage", parent.getLabel("MultiDeviceLicenseActivationScanImageMessage"));
	    desc.addItem(item);

	    run:
	    {
	        if (TransactionRules.needsChoice())
	        {
	        	desc.addCommand(new ActionButton(parent.getButton("Cancel"), 0, true));
	        }
	        else
	        {
	        	desc.addCommand(new ActionButton(parent.getButton("Exit"), 0, true));
	        }
	        desc.addCommand(new ActionButton(parent.getButton("Next"), 17));
	    }

	    return desc;
	}
	
	/**
	 * Index 34, with the duration taken from the options' maximum attempts; addBackButton supplies
	 * subtitle and optional Back.
	 */
	public static ItemDescriptor createNoticeScreen(MultiDeviceLicenseActivation parent)
    {        
        ItemDescriptor desc = createTitledScreen(parent.getOptions().getMaxAttempts());
        desc.setIndex(34);

        addBackButton(desc, parent);

        return desc;
    }
	
	/**
	 * Index 33, with the duration taken from the retry policy's maximum retries.
	 */
	public static ItemDescriptor createStatusScreen(MultiDeviceLicenseActivation parent)
    {        
        ItemDescriptor desc = createTitledScreen(parent.getRetryPolicy().getMaxRetries());
        desc.setIndex(33);

        addBackButton(desc, parent);

        return desc;
    }
	
	/**
	 * Index 32. Same three optional fields as createIdentifierScreen, but driven only by the
	 * caller's flags and always prefilled with null.
	 */
	public static ItemDescriptor createFieldsScreen(MultiDeviceLicenseActivation parent,
                                                    boolean showInstanceLabel,
                                                    boolean showAuthorizationCode,
                                                    boolean showActivationPassword)
    {        
        ItemDescriptor desc = createBaseScreen(parent);
        desc.setIndex(32);

        if (showInstanceLabel)
        {
        	desc.addItem(new TextFieldModel(7, parent.getField("Identifier"), 40, false, false, false, null));
        }
        if (showAuthorizationCode)
        {
        	desc.addItem(new TextFieldModel(6, parent.getField("AuthorizationCode"), 40, false, false, false, null));
        }
        if (showActivationPassword)
        {
        	desc.addItem(new TextFieldModel(5, parent.getField("ActivationPassword"), 40, false, false, false, null));
        }

        run:
        {
            addExitButtons(desc, parent);
        }

        return desc;
    }
	
	/**
	 * Index 36, with the duration taken from the instance settings' device limit.
	 */
	public static ItemDescriptor createWarningScreen(InstanceActivation parent)
    {        
        ItemDescriptor desc = createTitledScreen(parent.getInstanceSettings().getDeviceLimit());
        desc.setIndex(36);

        addBackButton(desc, parent);

        return desc;
    }
	/**
	 * Index 25. One button per stored entry, numbered from 300 by position. With a secondary card
	 * the active entry is appended with 21; without one, the screen becomes cancelable when any
	 * entry is true.
	 */
	public static ItemDescriptor createInstanceListScreen()
	{        
		ActivationTemplate template = AbstractCustomizationManager.getActiveProfile().getMultiInstance();
	    ItemDescriptor desc = createBaseScreen(template);
	    desc.setIndex(25);

	    List<RequestEntry> entries = StorageManager.getInstance().getData().getEntryList();
	    MenuButtonModel menItem;
	    StyleSet styleSet = template.getDynamic("InstanceList");

	    for (int i = 0; i < entries.size(); i++)
	    {
	        MenuItemStyle s = new MenuItemStyle(entries.get(i).getLabel());
	        s.setStyle(styleSet.getStyle());
	        menItem = new MenuButtonModel(s, i + 300);
	        desc.addItem(menItem);
	    }

	    if (TransactionRules.hasSecondaryCard())
	    {
	        MenuItemStyle s = new MenuItemStyle(StorageManager.getInstance().getData().getActiveEntry().getLabel());
	        s.setStyle(styleSet.getStyle());
	        menItem = new MenuButtonModel(s, 21);
	        desc.addItem(menItem);

	    }
	    else if (TransactionRules.anyEntryTrue())
	    {
	        desc.setCancelable(true);
	    }
	
	    // The add-instance button (25) and Exit appear when a flag or a secondary card is present
	    // and not all entries are valid; every other case gets Cancel.
	    if ((TransactionRules.hasFlag() || TransactionRules.hasSecondaryCard()) && TransactionRules.allEntriesValid() == false)
	    {
	        if (TransactionRules.hasFlag())
	        {
	        	// While a flow is active, a new MenuItemStyle is built from the template style's
	        	// value instead of reusing the template's style object.
	        	MenuItemStyle s = AbstractFlowManager.isFlowActive()
	        			? new MenuItemStyle(template.getMenuItemStyle().getValue())
	        			: template.getMenuItemStyle();
	            menItem = new MenuButtonModel(s, 25, true);
	            desc.addItem(menItem);
	        }
	        desc.addCommand(new ActionButton(template.getButton("Exit"), 0, true));
	    }
	    else
	    {
	    	desc.addCommand(new ActionButton(template.getButton("Cancel"), 0, true));
	    }
	    desc.addCommand(new ActionButton(template.getButton("OK"), 23, true));

	    return desc;
	}
	/**
	 * Index 47. Same password and command logic as createMessageScreen, without message content
	 * above it.
	 */
	public static ItemDescriptor createPasswordAcceptScreen(ActivationTemplate screen)
	{        
	    ItemDescriptor desc = createBaseScreen(screen);
	    desc.setIndex(47);

	    if (TransactionRules.canUseOffline())
	    {
	    	desc.addItem(new TextFieldModel(2, screen.getField("Password"), StorageManager.getActiveInstanceInfo().getCount(), TransactionRules.isLevelThree(), true));
	    }

	    desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
	    if(screen instanceof TransactionSigningScreen)
        {
        	TransactionSigningScreen s = (TransactionSigningScreen)screen;
        	if (s.isListLoaded())
        	{
        		ButtonPairModel tsd = new ButtonPairModel(s.getButton("Accept"), 30, s.getButton("Deny"), 31);
        		desc.addItem(tsd);
        	}
        	else
        	{
        		desc.addItem(new CopyableOtpModel("PressOkMessage", screen.getLabel("PressOkMessage")));
        		desc.addCommand(new ActionButton(s.getButton("OK"), 17));
        	}
        }
        else 
        {
            desc.addCommand(new ActionButton(screen.getButton("OK"), 17, false));
        }
	    
	    return desc;
	}
	/**
	 * The caller supplies the index. Each text element of the entry's list becomes an unkeyed row,
	 * and Back is the only command.
	 */
	public static ItemDescriptor createListScreen(ServiceEntry screen, int index)
	{
	    ItemDescriptor desc = createBaseScreen(screen);
	    desc.setIndex(index);
	    List<TextElement> texts = screen.getTextList().getElements();
	    
	    for (int i = 0; i < texts.size(); i++)
        {
	    	desc.addItem(new CopyableOtpModel(null, texts.get(i)));
        }
	
	    run:
	    {
	    	desc.addCommand(new ActionButton(screen.getButton("Back"), 0, true));
	    }
	
	    return desc;
	}
	
	/**
	 * Index 23. Result values come from the arguments. The configuration's result store drives
	 * visibility and masking: biometric masks the response with the user identifier, confirmed
	 * masks the host code with the password.
	 */
	public static ItemDescriptor createResultDetailsScreen(ResponseConfig configuration, String response, String secondary)
	{        
        ItemDescriptor desc = createBaseScreen(configuration);
	    desc.setIndex(23);
	
	    desc.setVisible(configuration.getResultStore().isActive());
	    desc.addItem(new CopyableOtpModel("ResultResponse", configuration.getLabel("ResultResponse")));
	    StyleSet styleSet = configuration.getDynamic("ResultResponse");

	    String field = response;

	    if(configuration.getResultStore().isBiometric())
	    {
	        field = StringUtil.formatWithMask(field, configuration.getResultStore().getUserIdentifier());
	    }
	
	    TextElement content = new TextElement(field);
	    content.setStyle(styleSet.getStyle());
	    
	    if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
	    {
	        ClipboardText clipboard = (ClipboardText)configuration.getLabel("ClipboardCopyResponse");
	    	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content, clipboard.getClipboardValue()));
	    }
	    else
	    {
	    	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content));
	    }
	    
	    // The host code block runs only when the token is not ready and secondary is not empty.
	    if (TransactionRules.isTokenReady() == false)
	    {
	    	if (StringUtils.isEmpty(secondary) == false)
	        {
	    		desc.addItem(new CopyableOtpModel("ResultHostCode", configuration.getLabel("ResultHostCode")));
	    		
	            styleSet = configuration.getDynamic("ResultHostCode");
                field = secondary;

	            if(configuration.getResultStore().isConfirmed())
	            {
	                field = StringUtil.formatWithMask(field, configuration.getResultStore().getPassword());
	            }
	
	            content = new TextElement(field);
	            content.setStyle(styleSet.getStyle());
	            
	            if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
	            {
	                ClipboardText clipboard = (ClipboardText)configuration.getLabel("ClipboardCopyHostCode");
	            	desc.addItem(new CopyableOtpModel("dynamic_ResultHostCode", content, clipboard.getClipboardValue()));
	            }
	            else
	            {
	            	desc.addItem(new CopyableOtpModel("dynamic_ResultHostCode", content));
	            }
	        }
	    }
	    
	    // The serial row has no clipboard variant here, unlike in addResultFields.
	    if(configuration.getResultStore().isRemembered())
        {
            desc.addItem(new CopyableOtpModel("SerialNumber", configuration.getLabel("SerialNumber")));
            styleSet = configuration.getDynamic("SerialNumber");
            field = StorageManager.getActiveInstanceInfo().getLabel();
        
            content = new TextElement(field);
            content.setStyle(styleSet.getStyle());
        	desc.addItem(new CopyableOtpModel("dynamic_SerialNumber", content));
        }

	    // Add buttons
	    run:
	    {
	    	// OK with 17 is the only command.
	    	desc.addCommand(new ActionButton(configuration.getButton("OK"), 17));
	    }
	
	    return desc;
	}
	/**
	 * Index 14: the provider info label and Back.
	 */
	public static ItemDescriptor createProviderInfoScreen() {
	    ActivationTemplate template = AbstractCustomizationManager.getActiveProfile().getSettings().getProviderScreen();
	    ItemDescriptor desc = createBaseScreen(template);
	    desc.setIndex(14);

	    desc.addItem(new CopyableOtpModel("ProviderInfo", template.getLabel("ProviderInfo")));

	    desc.addCommand(new ActionButton(template.getButton("Back"), 0, true));

	    return desc;
	}

	/**
	 * Index 17, with the duration taken from the screen's minimum length; the subtitle is set here
	 * because createTitledScreen sets none.
	 */
	public static ItemDescriptor createRequestScreen(ActionScreen screen)
	{        
	    ItemDescriptor desc = createTitledScreen(screen.getMinimumLength());
	    desc.setIndex(17);
	    desc.setSubtitle(screen.getBackground());
	
	    return desc;
	}
	
	/**
	 * Index 24. The template is the settings item at getTokenIndex(), cast to
	 * TokenDerivationScreen, so that index must point at such an item or the cast throws. Its
	 * derivation settings drive visibility, masking of the response with the title, and the serial
	 * row.
	 */
	public static ItemDescriptor createResultPageScreen(String response)
	{        
	    SettingsScreen settings = AbstractCustomizationManager.getActiveProfile().getSettings();
	    TokenDerivationScreen template = (TokenDerivationScreen)settings.getItems().get(settings.getTokenIndex());  
	    ScreenSettings display = template.getDerivation();
	
	    ItemDescriptor desc = createBaseScreen(template);
	    desc.setIndex(24);
	
	    desc.setVisible(display.isSoundEnabled());
	    desc.addItem(new CopyableOtpModel("ResultResponse", template.getLabel("ResultResponse")));
	    StyleSet styleSet = template.getDynamic("ResultResponse");

	    String field = response;

	    if(display.isCached())
	    {
	        field = StringUtil.formatWithMask(field, display.getTitle());
	    }
	
	    TextElement content = new TextElement(field);
	    content.setStyle(styleSet.getStyle());
	    
	    if (AbstractCustomizationManager.getActiveProfile().getActivationSettings().isReady())
	    {
	        ClipboardText clipboard = (ClipboardText)template.getLabel("ClipboardCopyResponse");
	    	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content, clipboard.getClipboardValue()));
	    }
	    else
	    {
	    	desc.addItem(new CopyableOtpModel("dynamic_ResultResponse", content));
	    }
	    
	    if(display.isHidden())
        {
            desc.addItem(new CopyableOtpModel("SerialNumber", template.getLabel("SerialNumber")));
            styleSet = template.getDynamic("SerialNumber");
            field = StorageManager.getActiveInstanceInfo().getLabel();
        
            content = new TextElement(field);
            content.setStyle(styleSet.getStyle());
        	desc.addItem(new CopyableOtpModel("dynamic_SerialNumber", content));
        }

	    // Add buttons
	    run:
	    {
	    	desc.addCommand(new ActionButton(template.getButton("OK"), 17));
	    }
	
	    return desc;
	}

}
