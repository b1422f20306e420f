/*
 * Maps numeric and string keys to Android resource ids and assigns them to views with setId, so
 * those views can then be found through the matching R.id constants. Eight static lookup tables,
 * filled once when the class is initialised, hold the pairs. Integer keys cover title fields,
 * input fields, screens and commands, while string keys cover labels, dynamic content, error
 * messages and popups. Each public setter reads its own table and calls setId only when the key is
 * present and the view is not null; any other input leaves the view untouched and raises no error.
 * The label setter also reads the dynamic table for keys carrying a dynamic_ prefix. The shown
 * code never changes the tables after initialisation, so the setters share no changing state and
 * may be called in any order.
 */
package app.motion;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.expersoft_amone_authenticator.R;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static and there is no instance state, so callers use the setters without
 * creating an object.
 */
public class ViewIdMapper {

    /**
     * Integer key to the resource id of a field's title view, read only by setTitleFieldViewId.
     * The double-brace form builds an anonymous HashMap subclass whose instance initializer runs
     * these put calls once, when the class is initialised. Keys 0 to 15 and 100 to 107 also appear
     * in fieldIds, so the same key picks a title id here and an input id there.
     */
    private static final Map<Integer, Integer> titleFieldIds = new HashMap<Integer, Integer>(){{
        put(0, R.id.title_field_old_password); 
        put(1, R.id.title_field_new_password); 
        put(2, R.id.title_field_password); 
        put(3, R.id.title_field_activation_code); 
        put(4, R.id.title_field_user_id); 
        put(5, R.id.title_field_activation_password); 
        put(6, R.id.title_field_authorization_code); 
        put(7, R.id.title_field_identifier); 
        put(8, R.id.title_field_erc); 
        put(9, R.id.title_field_sns); 
        put(10, R.id.title_field_date); 
        put(11, R.id.title_field_challenge); 
        put(12, R.id.title_field_scanned_image); 
        put(13, R.id.title_field_instance_name); 
        put(14, R.id.title_field_confirmation_password); 
        put(15, R.id.title_field_scanned_image_format); 
        // Keys jump from 15 to 100, and nothing between 16 and 99 is present, so
        // setTitleFieldViewId with key 50 finds nothing and leaves the view's id unchanged.
        put(100, R.id.title_field_data_field_1); 
        put(101, R.id.title_field_data_field_2); 
        put(102, R.id.title_field_data_field_3); 
        put(103, R.id.title_field_data_field_4); 
        put(104, R.id.title_field_data_field_5); 
        put(105, R.id.title_field_data_field_6); 
        put(106, R.id.title_field_data_field_7); 
        put(107, R.id.title_field_data_field_8); 
    }};

    /**
     * Integer key to the resource id of an input field, read only by setFieldViewId. It holds
     * every key of titleFieldIds plus 999, giving 25 entries against 24.
     */
    private static final Map<Integer, Integer> fieldIds = new HashMap<Integer, Integer>(){{
        put(0, R.id.field_old_password); 
        put(1, R.id.field_new_password); 
        put(2, R.id.field_password); 
        put(3, R.id.field_activation_code); 
        put(4, R.id.field_user_id); 
        put(5, R.id.field_activation_password); 
        put(6, R.id.field_authorization_code); 
        put(7, R.id.field_identifier); 
        put(8, R.id.field_erc); 
        put(9, R.id.field_sns); 
        put(10, R.id.field_date); 
        put(11, R.id.field_challenge); 
        put(12, R.id.field_scanned_image); 
        put(13, R.id.field_instance_name); 
        put(14, R.id.field_confirmation_password); 
        put(15, R.id.field_scanned_image_format); 
        put(100, R.id.field_data_field_1); 
        put(101, R.id.field_data_field_2); 
        put(102, R.id.field_data_field_3); 
        put(103, R.id.field_data_field_4); 
        put(104, R.id.field_data_field_5); 
        put(105, R.id.field_data_field_6); 
        put(106, R.id.field_data_field_7); 
        put(107, R.id.field_data_field_8); 
        // Key 999 exists only in this table: setFieldViewId(view, 999) sets
        // R.id.field_mocked_qrcode_field, while setTitleFieldViewId(view, 999) does nothing.
        put(999, R.id.field_mocked_qrcode_field); 
    }};

    /**
     * Integer key to the resource id of a whole screen view, read only by setViewId. The entries
     * are not written in key order, which has no effect on a HashMap lookup. Keys 0 to 43 are
     * covered except 11, so setViewId(view, 11) leaves the view as it is.
     */
    private static final Map<Integer, Integer> viewIds = new HashMap<Integer, Integer>(){{
        put(0, R.id.view_start); 
        put(1, R.id.view_actions); 
        put(2, R.id.view_application_settings); 
        put(3, R.id.view_change_password); 
        put(4, R.id.view_obneza_info); 
        put(5, R.id.view_eula); 
        put(6, R.id.view_input_parameter); 
        put(7, R.id.view_tds_list_input_parameter); 
        put(8, R.id.view_tds_detail_input_parameter); 
        // Keys jump from 8 to 13 here; 9, 10 and 12 are added further down, beside the entries
        // with related names.
        put(13, R.id.view_pending_transaction); 
        put(14, R.id.view_provider_info); 
        put(17, R.id.view_qrcode_signature); 
        put(18, R.id.view_result); 
        put(19, R.id.view_token_derivation_input_parameter); 
        put(20, R.id.view_tds_result); 
        put(21, R.id.view_select_activation); 
        put(22, R.id.view_synchronize_time_manual); 
        put(23, R.id.view_token_derivation); 
        put(24, R.id.view_re_token_derivation); 
        put(25, R.id.view_multi_instance); 
        put(26, R.id.view_rename_instance); 
        put(27, R.id.view_language_selection); 
        // From here on the entries fill the gaps 9, 10, 12, 15 and 16 left above and add 28 to 43,
        // grouped by the names of the ids rather than by key.
        put(9, R.id.view_offline_activation); 
        put(28, R.id.view_offline_activation_password); 
        put(15, R.id.view_qrcode_activation); 
        put(30, R.id.view_qrcode_activation_password); 
        put(16, R.id.view_qrcode_activation_flashing); 
        put(12, R.id.view_online_activation); 
        put(29, R.id.view_online_activation_password); 
        put(10, R.id.view_online_activation_credential); 
        put(37, R.id.view_multidevice_activation_extra_data); 
        put(35, R.id.view_multidevice_activation_instance); 
        put(36, R.id.view_multidevice_activation_instance_flashing); 
        put(32, R.id.view_multidevice_activation_license_credential); 
        put(33, R.id.view_multidevice_activation_license_credential_flashing); 
        put(34, R.id.view_multidevice_activation_license_flashing); 
        put(31, R.id.view_restart_after_warning); 
        put(38, R.id.view_secure_channel_action_flashing); 
        put(39, R.id.view_secure_channel_action_input_parameter); 
        put(40, R.id.view_secure_channel_action_result); 
        put(41, R.id.view_activation_offline_help); 
        put(42, R.id.view_action_offline_help); 
        put(43, R.id.view_settings_offline_help); 
    }};

    /**
     * Integer key to the resource id of a command control, read only by setCommandViewId. Single
     * keys are 0, 5 to 21, 23, 25 to 27, 29, 500 and 2000. The runs are 100 to 129, 200 to 219,
     * 300 to 319, 400 to 419, 600 to 619, 700 to 719, 1000 to 1005 and 3000 to 3039. Keys outside
     * these, such as 1 to 4, 22, 24 or 28, find nothing.
     */
    private static final Map<Integer, Integer> commandIds = new HashMap<Integer, Integer>(){{
        put(0, R.id.command_cancel); 
        // Keys 1000 to 1005 give command_activation_1 to command_activation_6. This run lies well
        // above the action run that starts at 100, so the two ranges do not overlap.
        put(1000, R.id.command_activation_1); 
        put(1001, R.id.command_activation_2); 
        put(1002, R.id.command_activation_3); 
        put(1003, R.id.command_activation_4); 
        put(1004, R.id.command_activation_5); 
        put(1005, R.id.command_activation_6); 
        put(5, R.id.command_later); 
        put(6, R.id.command_always); 
        put(7, R.id.command_never); 
        // Within each run the id's number is the key minus the run's first key plus one: key 105
        // gives command_action_6 and key 129 gives command_action_30.
        put(100, R.id.command_action_1); 
        put(101, R.id.command_action_2); 
        put(102, R.id.command_action_3); 
        put(103, R.id.command_action_4); 
        put(104, R.id.command_action_5); 
        put(105, R.id.command_action_6); 
        put(106, R.id.command_action_7); 
        put(107, R.id.command_action_8); 
        put(108, R.id.command_action_9); 
        put(109, R.id.command_action_10); 
        put(110, R.id.command_action_11); 
        put(111, R.id.command_action_12); 
        put(112, R.id.command_action_13); 
        put(113, R.id.command_action_14); 
        put(114, R.id.command_action_15); 
        put(115, R.id.command_action_16); 
        put(116, R.id.command_action_17); 
        put(117, R.id.command_action_18); 
        put(118, R.id.command_action_19); 
        put(119, R.id.command_action_20); 
        // When put is called again with a key that is already present, the earlier value is
        // replaced. Each action therefore has its own key.
        put(120, R.id.command_action_21); 
        put(121, R.id.command_action_22); 
        put(122, R.id.command_action_23); 
        put(123, R.id.command_action_24); 
        put(124, R.id.command_action_25); 
        put(125, R.id.command_action_26); 
        put(126, R.id.command_action_27); 
        put(127, R.id.command_action_28); 
        put(128, R.id.command_action_29); 
        put(129, R.id.command_action_30); 
        // Single keys 8 to 21 are interleaved with the runs. Where an entry is written has no
        // effect on lookup, so entries can be regrouped freely.
        put(8, R.id.command_tds); 
        put(9, R.id.command_settings); 
        put(10, R.id.command_online); 
        // The same pattern holds here: key 200 gives command_pending_transaction_1 and key 219
        // gives command_pending_transaction_20. Key 220 has no entry, so it would leave a view
        // unchanged.
        put(200, R.id.command_pending_transaction_1); 
        put(201, R.id.command_pending_transaction_2); 
        put(202, R.id.command_pending_transaction_3); 
        put(203, R.id.command_pending_transaction_4); 
        put(204, R.id.command_pending_transaction_5); 
        put(205, R.id.command_pending_transaction_6); 
        put(206, R.id.command_pending_transaction_7); 
        put(207, R.id.command_pending_transaction_8); 
        put(208, R.id.command_pending_transaction_9); 
        put(209, R.id.command_pending_transaction_10); 
        put(210, R.id.command_pending_transaction_11); 
        put(211, R.id.command_pending_transaction_12); 
        put(212, R.id.command_pending_transaction_13); 
        put(213, R.id.command_pending_transaction_14); 
        put(214, R.id.command_pending_transaction_15); 
        put(215, R.id.command_pending_transaction_16); 
        put(216, R.id.command_pending_transaction_17); 
        put(217, R.id.command_pending_transaction_18); 
        put(218, R.id.command_pending_transaction_19); 
        put(219, R.id.command_pending_transaction_20); 
        put(11, R.id.command_provider_info); 
        put(12, R.id.command_obneza_info); 
        put(13, R.id.command_change_password); 
        put(14, R.id.command_reactivation); 
        put(15, R.id.command_sync_time_manual); 
        put(16, R.id.command_sync_time_auto); 
        put(17, R.id.command_ok); 
        put(18, R.id.command_start); 
        put(19, R.id.command_token_derivation); 
        put(20, R.id.command_dpplus_enable); 
        put(21, R.id.command_dpplus); 
        put(23, R.id.command_select); 
        put(2000, R.id.command_online_help_activation); 
        // Key 300 + n gives command_instance_(n+1) for n from 0 to 19; keys from 320 up find
        // nothing.
        put(300, R.id.command_instance_1); 
        put(301, R.id.command_instance_2); 
        put(302, R.id.command_instance_3); 
        put(303, R.id.command_instance_4); 
        put(304, R.id.command_instance_5); 
        put(305, R.id.command_instance_6); 
        put(306, R.id.command_instance_7); 
        put(307, R.id.command_instance_8); 
        put(308, R.id.command_instance_9); 
        put(309, R.id.command_instance_10); 
        put(310, R.id.command_instance_11); 
        put(311, R.id.command_instance_12); 
        put(312, R.id.command_instance_13); 
        put(313, R.id.command_instance_14); 
        put(314, R.id.command_instance_15); 
        put(315, R.id.command_instance_16); 
        put(316, R.id.command_instance_17); 
        put(317, R.id.command_instance_18); 
        put(318, R.id.command_instance_19); 
        put(319, R.id.command_instance_20); 
        put(25, R.id.command_add_instance); 
        put(26, R.id.command_rename_instance); 
        put(27, R.id.command_delete_instance); 
        // Key 500 is a single entry, not the start of a run, so key 501 finds nothing.
        put(500, R.id.command_secure_channel_action); 
        put(29, R.id.command_timer_finished); 
        // Key 400 + n gives command_language_selection_(n+1) for n from 0 to 19.
        put(400, R.id.command_language_selection_1); 
        put(401, R.id.command_language_selection_2); 
        put(402, R.id.command_language_selection_3); 
        put(403, R.id.command_language_selection_4); 
        put(404, R.id.command_language_selection_5); 
        put(405, R.id.command_language_selection_6); 
        put(406, R.id.command_language_selection_7); 
        put(407, R.id.command_language_selection_8); 
        put(408, R.id.command_language_selection_9); 
        put(409, R.id.command_language_selection_10); 
        put(410, R.id.command_language_selection_11); 
        put(411, R.id.command_language_selection_12); 
        put(412, R.id.command_language_selection_13); 
        put(413, R.id.command_language_selection_14); 
        put(414, R.id.command_language_selection_15); 
        put(415, R.id.command_language_selection_16); 
        put(416, R.id.command_language_selection_17); 
        put(417, R.id.command_language_selection_18); 
        put(418, R.id.command_language_selection_19); 
        put(419, R.id.command_language_selection_20); 
        // This is the largest run, with forty entries: key 3000 + n gives
        // command_activation_offline_help_(n+1), so 3039 is the last key and maps to number 40.
        put(3000, R.id.command_activation_offline_help_1); 
        put(3001, R.id.command_activation_offline_help_2); 
        put(3002, R.id.command_activation_offline_help_3); 
        put(3003, R.id.command_activation_offline_help_4); 
        put(3004, R.id.command_activation_offline_help_5); 
        put(3005, R.id.command_activation_offline_help_6); 
        put(3006, R.id.command_activation_offline_help_7); 
        put(3007, R.id.command_activation_offline_help_8); 
        put(3008, R.id.command_activation_offline_help_9); 
        put(3009, R.id.command_activation_offline_help_10); 
        put(3010, R.id.command_activation_offline_help_11); 
        put(3011, R.id.command_activation_offline_help_12); 
        put(3012, R.id.command_activation_offline_help_13); 
        put(3013, R.id.command_activation_offline_help_14); 
        put(3014, R.id.command_activation_offline_help_15); 
        put(3015, R.id.command_activation_offline_help_16); 
        put(3016, R.id.command_activation_offline_help_17); 
        put(3017, R.id.command_activation_offline_help_18); 
        put(3018, R.id.command_activation_offline_help_19); 
        put(3019, R.id.command_activation_offline_help_20); 
        put(3020, R.id.command_activation_offline_help_21); 
        put(3021, R.id.command_activation_offline_help_22); 
        put(3022, R.id.command_activation_offline_help_23); 
        put(3023, R.id.command_activation_offline_help_24); 
        put(3024, R.id.command_activation_offline_help_25); 
        put(3025, R.id.command_activation_offline_help_26); 
        put(3026, R.id.command_activation_offline_help_27); 
        put(3027, R.id.command_activation_offline_help_28); 
        put(3028, R.id.command_activation_offline_help_29); 
        put(3029, R.id.command_activation_offline_help_30); 
        put(3030, R.id.command_activation_offline_help_31); 
        put(3031, R.id.command_activation_offline_help_32); 
        put(3032, R.id.command_activation_offline_help_33); 
        put(3033, R.id.command_activation_offline_help_34); 
        put(3034, R.id.command_activation_offline_help_35); 
        put(3035, R.id.command_activation_offline_help_36); 
        put(3036, R.id.command_activation_offline_help_37); 
        put(3037, R.id.command_activation_offline_help_38); 
        put(3038, R.id.command_activation_offline_help_39); 
        put(3039, R.id.command_activation_offline_help_40); 
        // Key 600 + n gives command_action_offline_help_(n+1) for n from 0 to 19.
        put(600, R.id.command_action_offline_help_1); 
        put(601, R.id.command_action_offline_help_2); 
        put(602, R.id.command_action_offline_help_3); 
        put(603, R.id.command_action_offline_help_4); 
        put(604, R.id.command_action_offline_help_5); 
        put(605, R.id.command_action_offline_help_6); 
        put(606, R.id.command_action_offline_help_7); 
        put(607, R.id.command_action_offline_help_8); 
        put(608, R.id.command_action_offline_help_9); 
        put(609, R.id.command_action_offline_help_10); 
        put(610, R.id.command_action_offline_help_11); 
        put(611, R.id.command_action_offline_help_12); 
        put(612, R.id.command_action_offline_help_13); 
        put(613, R.id.command_action_offline_help_14); 
        put(614, R.id.command_action_offline_help_15); 
        put(615, R.id.command_action_offline_help_16); 
        put(616, R.id.command_action_offline_help_17); 
        put(617, R.id.command_action_offline_help_18); 
        put(618, R.id.command_action_offline_help_19); 
        put(619, R.id.command_action_offline_help_20); 
        // Key 700 + n gives command_settings_offline_help_(n+1) for n from 0 to 19.
        put(700, R.id.command_settings_offline_help_1); 
        put(701, R.id.command_settings_offline_help_2); 
        put(702, R.id.command_settings_offline_help_3); 
        put(703, R.id.command_settings_offline_help_4); 
        put(704, R.id.command_settings_offline_help_5); 
        put(705, R.id.command_settings_offline_help_6); 
        put(706, R.id.command_settings_offline_help_7); 
        put(707, R.id.command_settings_offline_help_8); 
        put(708, R.id.command_settings_offline_help_9); 
        put(709, R.id.command_settings_offline_help_10); 
        put(710, R.id.command_settings_offline_help_11); 
        put(711, R.id.command_settings_offline_help_12); 
        put(712, R.id.command_settings_offline_help_13); 
        put(713, R.id.command_settings_offline_help_14); 
        put(714, R.id.command_settings_offline_help_15); 
        put(715, R.id.command_settings_offline_help_16); 
        put(716, R.id.command_settings_offline_help_17); 
        put(717, R.id.command_settings_offline_help_18); 
        put(718, R.id.command_settings_offline_help_19); 
        put(719, R.id.command_settings_offline_help_20); 
    }};

    /**
     * String key to the resource id of a static label, read by setLabelViewId for keys without the
     * dynamic_ prefix. Lookup uses String.equals, so case and spelling must match the key passed
     * in exactly.
     */
    private static final Map<String, Integer> labelIds = new HashMap<String, Integer>(){{
        put("GetActivationDataWaitMessage", R.id.label_GetActivationDataWaitMessage); 
        put("OnlineServerActivationWaitMessage", R.id.label_OnlineServerActivationWaitMessage); 
        put("ResultResponse", R.id.label_ResultResponse); 
        put("ResultHostCode", R.id.label_ResultHostCode); 
        put("ResultRemainingTime", R.id.label_ResultRemainingTime); 
        put("ClipboardCopyResponse", R.id.label_ClipboardCopyResponse); 
        put("ClipboardCopyHostCode", R.id.label_ClipboardCopyHostCode); 
        put("ClipboardCopySerial", R.id.label_ClipboardCopySerial); 
        put("TDSChoiceMessage", R.id.label_TDSChoiceMessage); 
        put("TDSChoiceAlways", R.id.label_TDSChoiceAlways); 
        put("TDSChoiceNever", R.id.label_TDSChoiceNever); 
        put("TDSChoiceLater", R.id.label_TDSChoiceLater); 
        put("GetTDSListWaitMessage", R.id.label_GetTDSListWaitMessage); 
        put("TransactionValidationtWaitMessage", R.id.label_TransactionValidationtWaitMessage); 
        put("ReceivedHostCode", R.id.label_ReceivedHostCode); 
        put("GetServerTimeWaitMessage", R.id.label_GetServerTimeWaitMessage); 
        put("ServerTime", R.id.label_ServerTime); 
        put("SerialNumber", R.id.label_SerialNumber); 
        put("ApplicationCounter", R.id.label_ApplicationCounter); 
        put("PhoneGMTTime", R.id.label_PhoneGMTTime); 
        put("ClientServerTimeShift", R.id.label_ClientServerTimeShift); 
        put("RegistrationIdentifier", R.id.label_RegistrationIdentifier); 
        put("UserIdentifier", R.id.label_UserIdentifier); 
        put("ProviderInfo", R.id.label_ProviderInfo); 
        put("Build", R.id.label_Build); 
        put("EnableMessage", R.id.label_EnableMessage); 
        put("ConfirmationMessage", R.id.label_ConfirmationMessage); 
        put("MultiDeviceLicenseActivationSuccess", R.id.label_MultiDeviceLicenseActivationSuccess); 
        put("MultiDeviceLicenseActivationScanImageMessage", R.id.label_MultiDeviceLicenseActivationScanImageMessage); 
        put("ReplaceInstanceConfirmationMessage", R.id.label_ReplaceInstanceConfirmationMessage); 
        put("WarningMessage", R.id.label_WarningMessage); 
        put("PressOkMessage", R.id.label_PressOkMessage); 
        put("DeleteInstanceConfirmationMessage", R.id.label_DeleteInstanceConfirmationMessage); 
        put("InternalValidationWaitMessage", R.id.label_InternalValidationWaitMessage); 
        // The key has no underscore before the digit but the id name does: "ApplicationCounter1"
        // resolves to R.id.label_ApplicationCounter_1, and so on up to 8. A caller passing
        // "ApplicationCounter_1" finds nothing.
        put("ApplicationCounter1", R.id.label_ApplicationCounter_1); 
        put("ApplicationCounter2", R.id.label_ApplicationCounter_2); 
        put("ApplicationCounter3", R.id.label_ApplicationCounter_3); 
        put("ApplicationCounter4", R.id.label_ApplicationCounter_4); 
        put("ApplicationCounter5", R.id.label_ApplicationCounter_5); 
        put("ApplicationCounter6", R.id.label_ApplicationCounter_6); 
        put("ApplicationCounter7", R.id.label_ApplicationCounter_7); 
        put("ApplicationCounter8", R.id.label_ApplicationCounter_8); 
    }};

    /**
     * String key to the resource id of a view whose content is filled in later, read by
     * setDynamicViewId directly and by setLabelViewId after the dynamic_ prefix is stripped.
     * Several keys, such as ResultResponse, SerialNumber and ApplicationCounter1 to 8, also appear
     * in labelIds. The two tables give them different ids, so the id a view receives depends on
     * the setter and prefix used.
     */
    private static final Map<String, Integer> dynamicIds = new HashMap<String, Integer>(){{
        put("ResultResponse", R.id.dynamic_ResultResponse); 
        put("ResultHostCode", R.id.dynamic_ResultHostCode); 
        put("TDSList", R.id.dynamic_TDSList); 
        put("TDSDetails", R.id.dynamic_TDSDetails); 
        put("SerialNumber", R.id.dynamic_SerialNumber); 
        put("ApplicationCounter1", R.id.dynamic_ApplicationCounter_1); 
        put("ApplicationCounter2", R.id.dynamic_ApplicationCounter_2); 
        put("ApplicationCounter3", R.id.dynamic_ApplicationCounter_3); 
        put("ApplicationCounter4", R.id.dynamic_ApplicationCounter_4); 
        put("ApplicationCounter5", R.id.dynamic_ApplicationCounter_5); 
        put("ApplicationCounter6", R.id.dynamic_ApplicationCounter_6); 
        put("ApplicationCounter7", R.id.dynamic_ApplicationCounter_7); 
        put("ApplicationCounter8", R.id.dynamic_ApplicationCounter_8); 
        put("PhoneGMTTime", R.id.dynamic_PhoneGMTTime); 
        put("ClientServerTimeShift", R.id.dynamic_ClientServerTimeShift); 
        put("RegistrationIdentifier", R.id.dynamic_RegistrationIdentifier); 
        put("UserIdentifier", R.id.dynamic_UserIdentifier); 
        put("Build", R.id.dynamic_Build); 
        put("InstanceList", R.id.dynamic_InstanceList); 
        put("LanguageList", R.id.dynamic_LanguageList); 
        put("DeviceCode", R.id.dynamic_DeviceCode); 
        // "Title", "Keys", "Values" and "FreeText" have no counterpart in labelIds, so
        // setLabelViewId reaches them only when they are written with the dynamic_ prefix.
        put("Title", R.id.dynamic_Title); 
        put("Keys", R.id.dynamic_Keys); 
        put("Values", R.id.dynamic_Values); 
        put("FreeText", R.id.dynamic_FreeText); 
    }};

    /**
     * String key to the resource id of an error message view, read only by setErrorViewId.
     */
    private static final Map<String, Integer> errorIds = new HashMap<String, Integer>(){{
        put("IdentifierEmpty", R.id.error_IdentifierEmpty); 
        put("AuthorizationCodeEmpty", R.id.error_AuthorizationCodeEmpty); 
        put("AuthorizationCodeInvalid", R.id.error_AuthorizationCodeInvalid); 
        put("ActivationDataMissing", R.id.error_ActivationDataMissing); 
        put("ActivationDataInconsistent", R.id.error_ActivationDataInconsistent); 
        put("ActivationDataIncorrectLength", R.id.error_ActivationDataIncorrectLength); 
        put("ActivationDataIncorrectFormat", R.id.error_ActivationDataIncorrectFormat); 
        put("EventReactivationCounterIncorrectLength", R.id.error_EventReactivationCounterIncorrectLength); 
        put("EventReactivationCounterIncorrectFormat", R.id.error_EventReactivationCounterIncorrectFormat); 
        put("EventReactivationCounterInvalid", R.id.error_EventReactivationCounterInvalid); 
        put("ActivationPasswordEmpty", R.id.error_ActivationPasswordEmpty); 
        put("ActivationPasswordInvalid", R.id.error_ActivationPasswordInvalid); 
        put("PasswordWeak", R.id.error_PasswordWeak); 
        put("ConfirmationPasswordIncorrect", R.id.error_ConfirmationPasswordIncorrect); 
        put("UserIdentifierEmpty", R.id.error_UserIdentifierEmpty); 
        put("ChallengeEmpty", R.id.error_ChallengeEmpty); 
        put("StaticVectorIncorrectLength", R.id.error_StaticVectorIncorrectLength); 
        put("StaticVectorIncorrectFormat", R.id.error_StaticVectorIncorrectFormat); 
        // On this entry and the next, the key lacks the word Suffix that the id name carries:
        // "SerialNumberEmpty" yields R.id.error_SerialNumberSuffixEmpty. Callers must therefore
        // pass the key spelling, not the id name.
        put("SerialNumberEmpty", R.id.error_SerialNumberSuffixEmpty); 
        put("SerialNumberIncorrectLength", R.id.error_SerialNumberSuffixIncorrectLength); 
        put("ActivationCodeEmpty", R.id.error_ActivationCodeEmpty); 
        put("ActivationCodeIncorrectLength", R.id.error_ActivationCodeIncorrectLength); 
        put("ActivationCodeIncorrectFormat", R.id.error_ActivationCodeIncorrectFormat); 
        put("ActivationCodeInvalid", R.id.error_ActivationCodeInvalid); 
        put("ImageInvalid", R.id.error_ImageInvalid); 
        put("ChallengeTooShort", R.id.error_ChallengeTooShort); 
        put("ChallengeTooLong", R.id.error_ChallengeTooLong); 
        put("PasswordWrong", R.id.error_PasswordWrong); 
        put("PasswordCharactersNotAlphanumeric", R.id.error_PasswordCharactersNotAlphanumeric); 
        put("PasswordCharactersNotNumeric", R.id.error_PasswordCharactersNotNumeric); 
        put("NewPasswordCharactersNotAlphanumeric", R.id.error_NewPasswordCharactersNotAlphanumeric); 
        put("NewPasswordCharactersNotNumeric", R.id.error_NewPasswordCharactersNotNumeric); 
        put("OldPasswordCharactersNotAlphanumeric", R.id.error_OldPasswordCharactersNotAlphanumeric); 
        put("OldPasswordCharactersNotNumeric", R.id.error_OldPasswordCharactersNotNumeric); 
        put("DataField1TooShort", R.id.error_DataField1TooShort); 
        put("DataField2TooShort", R.id.error_DataField2TooShort); 
        put("DataField3TooShort", R.id.error_DataField3TooShort); 
        put("DataField4TooShort", R.id.error_DataField4TooShort); 
        put("DataField5TooShort", R.id.error_DataField5TooShort); 
        put("DataField6TooShort", R.id.error_DataField6TooShort); 
        put("DataField7TooShort", R.id.error_DataField7TooShort); 
        put("DataField8TooShort", R.id.error_DataField8TooShort); 
        put("DataFieldsNotContiguous", R.id.error_DataFieldsNotContiguous); 
        put("DataFieldsCharactersInvalid", R.id.error_DataFieldsCharactersInvalid); 
        put("TDSListEmpty", R.id.error_TDSListEmpty); 
        put("TDSInvalidDataFields", R.id.error_TDSInvalidDataFields); 
        put("TDSInvalidDataFieldsNumber", R.id.error_TDSInvalidDataFieldsNumber); 
        put("OldPasswordEmpty", R.id.error_OldPasswordEmpty); 
        put("OldPasswordTooShort", R.id.error_OldPasswordTooShort); 
        put("NewPasswordEmpty", R.id.error_NewPasswordEmpty); 
        put("NewPasswordTooShort", R.id.error_NewPasswordTooShort); 
        put("PasswordEmpty", R.id.error_PasswordEmpty); 
        put("PasswordTooShort", R.id.error_PasswordTooShort); 
        put("ApplicationLocked", R.id.error_ApplicationLocked); 
        put("NetworkNotReachable", R.id.error_NetworkNotReachable); 
        put("HttpError", R.id.error_HttpError); 
        put("InternalValidationError", R.id.error_InternalValidationError); 
        put("CouldNotParseHTTPResponse", R.id.error_CouldNotParseHTTPResponse); 
        put("CouldNotInitializeServerTime", R.id.error_CouldNotInitializeServerTime); 
        put("AutoLaunchError", R.id.error_AutoLaunchError); 
        put("AutoLaunchSerialNumberNotFound", R.id.error_AutoLaunchSerialNumberNotFound); 
        put("InstanceNameEmpty", R.id.error_InstanceNameEmpty); 
        put("InstanceNameAlreadyUsed", R.id.error_InstanceNameAlreadyUsed); 
        put("SerialNumberAlreadyActivated", R.id.error_SerialNumberAlreadyActivated); 
        put("RootDetection", R.id.error_RootDetection); 
        put("InternalError", R.id.error_InternalError); 
        put("TokenDerivationNotSupported", R.id.error_TokenDerivationNotSupported); 
        put("SVModified", R.id.error_SVModified); 
        put("MultiDeviceActivationCryptoApplicationIndexIncorrect", R.id.error_MultiDeviceActivationCryptoApplicationIndexIncorrect); 
        put("MultiDeviceLicenseActivationMessageImageNotValid", R.id.error_MultiDeviceLicenseActivationMessageImageNotValid); 
        put("MultiDeviceLicenseActivationMessageSignatureNotValid", R.id.error_MultiDeviceLicenseActivationMessageSignatureNotValid); 
        put("MultiDeviceLicenseActivationMessageGroupIncorrect", R.id.error_MultiDeviceLicenseActivationMessageGroupIncorrect); 
        put("MultiDeviceInstanceActivationMessageImageNotValid", R.id.error_MultiDeviceInstanceActivationMessageImageNotValid); 
        put("MultiDeviceInstanceActivationMessageLicenseIncorrect", R.id.error_MultiDeviceInstanceActivationMessageLicenseIncorrect); 
        put("MultiDeviceInstanceActivationMessageSignatureNotValid", R.id.error_MultiDeviceInstanceActivationMessageSignatureNotValid); 
        put("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", R.id.error_MultiDeviceInstanceActivationMessageDeviceIdIncorrect); 
        put("ReplaceInstanceNotPermitted", R.id.error_ReplaceInstanceNotPermitted); 
        put("MultiInstanceNotPermitted", R.id.error_MultiInstanceNotPermitted); 
        put("CameraMandatory", R.id.error_CameraMandatory); 
        put("TransactionMessageImageNotValid", R.id.error_TransactionMessageImageNotValid); 
        put("TransactionMessageLicenseIncorrect", R.id.error_TransactionMessageLicenseIncorrect); 
        put("TransactionMessageSignatureNotValid", R.id.error_TransactionMessageSignatureNotValid); 
        put("TransactionMessageNotValid", R.id.error_TransactionMessageNotValid); 
        put("TransactionMessageCryptoApplicationIndexIncorrect", R.id.error_TransactionMessageCryptoApplicationIndexIncorrect); 
        put("DeactivateMessageLicenseIncorrect", R.id.error_DeactivateMessageLicenseIncorrect); 
        put("DeactivateMessageSignatureNotValid", R.id.error_DeactivateMessageSignatureNotValid); 
        put("DeactivateMessageInstanceIncorrect", R.id.error_DeactivateMessageInstanceIncorrect); 
        put("DeactivateMessageNotValid", R.id.error_DeactivateMessageNotValid); 
    }};

    /**
     * String key to the resource id of a popup, read only by setPopupViewId. Unlike the other
     * string tables, each key already carries the popup_ prefix and equals the id's name, so
     * "popup_tdsChoice" maps to R.id.popup_tdsChoice.
     */
    private static final Map<String, Integer> popupIds = new HashMap<String, Integer>(){{
        put("popup_biometricSensorActivation", R.id.popup_biometricSensorActivation); 
        put("popup_biometricSensorDeactivation", R.id.popup_biometricSensorDeactivation); 
        put("popup_deactivation", R.id.popup_deactivation); 
        put("popup_deleteInstance", R.id.popup_deleteInstance); 
        put("popup_dpplusEnable", R.id.popup_dpplusEnable); 
        put("popup_replaceInstance", R.id.popup_replaceInstance); 
        put("popup_tdsChoice", R.id.popup_tdsChoice); 
        put("popup_mockedQRCode", R.id.popup_mockedQRCode); 
    }};

    
    /**
     * Gives the view the id stored in dynamicIds under key; for example, "Build" sets
     * R.id.dynamic_Build. containsKey is tested first because get on an absent key returns null,
     * and unboxing that into int would throw a NullPointerException. With the test, an unknown
     * key, a null key or a null view all return without change. A later call with another key
     * overwrites the id set here, since a view keeps only one id.
     */
    public static void setDynamicViewId(View view, String key) {
        if (dynamicIds.containsKey(key) && view != null) {
            // The Integer read from the map is unboxed here. It is never null, because every value
            // put into the tables is an autoboxed R.id int.
            int id = dynamicIds.get(key);
            // setId replaces whatever id the view had, including one given by a layout file, so
            // lookups by the old id no longer find this view.
            view.setId(id);
        }
    }

    /**
     * Runs the same guarded lookup as setDynamicViewId, but against errorIds: "PasswordWeak" sets
     * R.id.error_PasswordWeak, and a string that is not an error key, such as "Build", changes
     * nothing.
     */
    public static void setErrorViewId(View view, String key) {
        if (errorIds.containsKey(key) && view != null) {
            int id = errorIds.get(key);
            view.setId(id);
        }
    }

    /**
     * Accepts only EditText, so only input fields can be retagged through this setter; the int key
     * is autoboxed for the lookup. Key 2 sets R.id.field_password, while key 16 sets nothing.
     */
    public static void setFieldViewId(EditText view, int key) {
        if (fieldIds.containsKey(key) && view != null) {
            int id = fieldIds.get(key);
            view.setId(id);
        }
    }

    /**
     * Looks up commandIds: key 17 gives R.id.command_ok and key 3015 gives
     * R.id.command_activation_offline_help_16. Any int is accepted, but only the listed keys have
     * an effect.
     */
    public static void setCommandViewId(View view, int key) {
        if (commandIds.containsKey(key) && view != null) {
            int id = commandIds.get(key);
            view.setId(id);
        }
    }

    /**
     * This is the only setter that reads two tables. The explicit null check on key is needed
     * because startsWith would throw on null, unlike the containsKey tests used elsewhere.
     * "dynamic_SerialNumber" becomes "SerialNumber" and gets R.id.dynamic_SerialNumber, while
     * "SerialNumber" alone gets R.id.label_SerialNumber.
     */
    public static void setLabelViewId(View view, String key) {
        if (view != null && key != null) {
            // keys prefixed with "dynamic_" are looked up among the dynamic ids
            if (key.startsWith("dynamic_")) {
                // replace removes every occurrence of the text, not only the leading one. The
                // result is held only in the local parameter, and the caller's string is
                // unchanged.
                key = key.replace("dynamic_", "");
                // A prefixed key whose remainder is not in dynamicIds does nothing and never falls
                // through to labelIds. For example, "dynamic_PressOkMessage" leaves the id as it
                // was, even though "PressOkMessage" is a label key.
                if (dynamicIds.containsKey(key)) {
                    int id = dynamicIds.get(key);
                    view.setId(id);
                }
            } else if (labelIds.containsKey(key)) {
                int id = labelIds.get(key);
                view.setId(id);
            }
        }
    }

    /**
     * Runs the guarded lookup in popupIds. The key must include the popup_ prefix, so "tdsChoice"
     * alone finds nothing.
     */
    public static void setPopupViewId(View view, String key) {
        if (popupIds.containsKey(key) && view != null) {
            int id = popupIds.get(key);
            view.setId(id);
        }
    }

    /**
     * Accepts any TextView, which includes EditText as a subclass, and looks up titleFieldIds. Key
     * 7 sets R.id.title_field_identifier, while key 999, present only in fieldIds, sets nothing.
     */
    public static void setTitleFieldViewId(TextView view, int key) {
        if (titleFieldIds.containsKey(key) && view != null) {
            int id = titleFieldIds.get(key);
            view.setId(id);
        }
    }
    
    /**
     * Runs the guarded lookup in viewIds: key 25 sets R.id.view_multi_instance, while the absent
     * key 11 leaves the view's id unchanged.
     */
    public static void setViewId(View view, int key) {
        if (viewIds.containsKey(key) && view != null) {
            int id = viewIds.get(key);
            view.setId(id);
        }
    }
}
