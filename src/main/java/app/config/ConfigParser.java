package app.config;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import app.activation.ActivationSettings;
import app.activation.LockSettings;
import app.activation.ThemeSettings;
import app.activation.UpdateMessages;

import app.activation2.StandardActivation;
import app.activation2.ActivationProfile;
import app.activation2.ExtraActivationData;
import app.activation2.InstanceActivation;
import app.activation2.InstanceSettings;
import app.activation2.MultiDeviceActivation;
import app.activation2.MultiDeviceLicenseActivation;
import app.activation2.UiSettings;
import app.activation2.ActivationFlags;
import app.activation2.ActivationOptions;
import app.activation2.ActivationState;
import app.activation2.KeyHolder;
import app.activation2.ResponseConfig;
import app.activation2.RetryPolicy;
import app.activation2.ActivityContext;
import app.activation2.TextHolder;

import app.screens.ActionScreen;
import app.screens.ApplicationListScreen;
import app.screens.DataFieldConfig;
import app.screens.ScreenSettings;
import app.screens.SecureTransactionScreen;
import app.screens.TransactionSigningScreen;

import app.session.Range;
import app.session.ResponseKeys;
import app.session.SessionState;
import app.session.TimeKeys;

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

import app.style.ActivationTemplate;
import app.style.AlphaColor;
import app.style.ColorModel;
import app.style.MenuItemStyle;
import app.style.TextElement;
import app.style.TextList;
import app.style.TextStyle;
import app.style.ToggleTemplate;

import app.items.OnlineHelpItem;
import app.items.SeparatorItem;
import app.items.ServiceEntry;
import app.items.TextSeparator;

import app.xml.XmlParser;
import app.net.request.ServerRequest;
import app.fad.StringUtil;
import app.eula.EulaConfig;
import app.multi.MultiInstanceConfig;
import app.score.ScoreSettings;
import app.notify.NotificationsConfig;
import app.geo.AuthorizedZone;
import app.geo.GeolocationSettings;
import app.root.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class ConfigParser
{
	/**
	 * Shared by every parse method during one parse call; parse replaces it, so two parses running
	 * at once would mix their styles.
	 */
	private static Hashtable<String, TextStyle> textStyles;
	/**
	 * Maps a style class name to every TextStyle that refers to it; the references are only
	 * resolved after the whole document has been read, in applyTextStyles.
	 */
	private static Hashtable<String, List<TextStyle>> styleBindings;

	/** XML parser event type of a start tag. */
	private static final int START_TAG = 2;

	/** XML parser event type of an end tag. */
	private static final int END_TAG = 3;

	/**
	 * Parse the "InputData" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param action
	 *            The "ActionScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseActionInputData( XmlParser parser, ActionScreen action ) throws IOException
	{
		// browse the attributes of the "InputData" tag to retrieve the values.
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "inputType".equals( key ) )
			{
				// store the "inputType"
				action.setAllDataFieldValues( parseInputType( value ) );
			}
			else if ( "displayImageContent".equals( key ) )
			{
				// store the "displayImageContent"
				action.setWaiting( parseBoolean( value ) );
			}
			else if ( "imageFormat".equals( key ) )
			{
				// store the "imageFormat"
				action.setMinimumLength( parseImageFormat( value ) );
			}
		}

		// not an XML self close tag
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "InputDTF1".equals( tag ) )
					{
						// parse the input data field 1.
						parseInputDataField( parser, action, 1 );
					}
					else if ( "InputDTF2".equals( tag ) )
					{
						// parse the input data field 2.
						parseInputDataField( parser, action, 2 );
					}
					else if ( "InputDTF3".equals( tag ) )
					{
						// parse the input data field 3.
						parseInputDataField( parser, action, 3 );
					}
					else if ( "InputDTF4".equals( tag ) )
					{
						// parse the input data field 4.
						parseInputDataField( parser, action, 4 );
					}
					else if ( "InputDTF5".equals( tag ) )
					{
						// parse the input data field 5.
						parseInputDataField( parser, action, 5 );
					}
					else if ( "InputDTF6".equals( tag ) )
					{
						// parse the input data field 6.
						parseInputDataField( parser, action, 6 );
					}
					else if ( "InputDTF7".equals( tag ) )
					{
						// parse the input data field 7.
						parseInputDataField( parser, action, 7 );
					}
					else if ( "InputDTF8".equals( tag ) )
					{
						// parse the input data field 8.
						parseInputDataField( parser, action, 8 );
					}
				}
				else if ( eventType == END_TAG && "InputData".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "SecureChannelDetails" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param page
	 *            The "SecureTransactionScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSecureChannelDetails( XmlParser parser, SecureTransactionScreen page ) throws IOException
	{
		// not an XML self close tag
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					page.setTitleData( new ServerRequest() );
					parseUrlElement( parser, page.getTitleData() );
				}
				else if ( ( eventType == END_TAG ) && "SecureChannelDetails".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "ActionsList" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param actionList
	 *            The "ApplicationListScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseActionsList( XmlParser parser, ApplicationListScreen actionList ) throws IOException
	{
		// browse the attributes of the "ActionsList" tag to retrieve the values.
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "launchAtStartup".equals( key ) )
			{
				// store the "launchAtStartup"
				actionList.setApplicationName( value );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "Action".equals( tag ) )
				{
					// parse the action list items.
					parseAction( parser, actionList );
				}
				else if ( "TransactionDataSigningAction".equals( tag ) )
				{
					// parse the transaction data signing list items.
					parseTransactionDataSigningAction( parser, actionList );
				}
				else if ( "SecureChannelAction".equals( tag ) )
				{
					// parse the secure channel signing list items.
					parseSecureChannelAction( parser, actionList );
				}
				else if ( "Separator".equals( tag ) )
				{
					// parse the separator list items.
					parseSeparator( parser, actionList );
				}
				else if ( "TextSeparator".equals( tag ) )
				{
					// parse the text separator list items.
					final TextSeparator separator = new TextSeparator();
					parseTextSeparator( parser, separator );
					actionList.getItems().add( separator );
				}
				else if ( "OfflineHelp".equals( tag ) )
				{
					// parse the offline help list items.
					final ServiceEntry help = new ServiceEntry();
					parseOfflineHelp( parser, help );
					actionList.getItems().add( help );
				}
			}
			else if ( ( eventType == END_TAG ) && "ActionsList".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "SecureChannelRejection" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param page
	 *            The "SecureTransactionScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSecureChannelRejection( XmlParser parser, SecureTransactionScreen page ) throws IOException
	{
		// not an XML self close tag
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					page.setDetailData( new ServerRequest() );
					parseUrlElement( parser, page.getDetailData() );
				}
				else if ( ( eventType == END_TAG ) && "SecureChannelRejection".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "OutputData" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param screen
	 *            The "ScreenSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOutputData( XmlParser parser, ScreenSettings screen ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "displayed".equals( key ) )
			{
				// store the "displayed"
				screen.setRequired( parseBoolean( value ) );
			}
			else if ( "timeout".equals( key ) )
			{
				// store the "timeout"
				screen.setTimeoutSeconds( Integer.parseInt( value ) );
			}
			else if ( "responsePattern".equals( key ) )
			{
				// store the "responsePattern"
				screen.setCached( true );
				screen.setTitle( value );
			}
			else if ( "hostCodePattern".equals( key ) )
			{
				// store the "hostCodePattern"
				screen.setCancellable( true );
				screen.setSubtitle( value );
			}
			else if ( "displaySerialNumber".equals( key ) )
			{
				// store the "displaySerialNumber"
				screen.setHidden( parseBoolean( value ) );
			}
			else if ( "centered".equals( key ) )
			{
				// store the "centered"
				screen.setSoundEnabled( parseBoolean( value ) );
			}

			// This is a separate if, not part of the chain above, but the key can only match one
			// branch so the result is the same.
			if ( "internalValidation".equals( key ) )
			{
				// store the "internalValidation"
				screen.setLocked( parseBoolean( value ) );
			}
		}

		// isEmptyElement comes first because hasNestedContent moves the parser forward; the URL is
		// then parsed from the nested element the parser now points at.
		if ( !parser.isEmptyElement() && hasNestedContent( parser ) )
		{
			// the output data holds a nested URL element.
			screen.setShowProgress( true );

			// Reuses an existing request so a URL already set on this screen is filled in rather
			// than replaced.
			if ( screen.getTextResources() == null )
			{
				// create the request on first use.
				screen.setTextResources( new ServerRequest() );
			}

			// read the URL element.
			parseUrlElement( parser, screen.getTextResources() );
		}
	}

	/**
	 * Parse the "SecureChannelValidation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param page
	 *            The "SecureTransactionScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSecureChannelValidation( XmlParser parser, SecureTransactionScreen page )
			throws IOException
	{
		// not an XML self close tag
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					page.setMessageData( new ServerRequest() );
					parseUrlElement( parser, page.getMessageData() );
				}
				else if ( ( eventType == END_TAG ) && "SecureChannelValidation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "SecureChannelAction" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param actionList
	 *            The "ApplicationListScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSecureChannelAction( XmlParser parser, ApplicationListScreen actionList )
			throws IOException
	{
		final SecureTransactionScreen action = new SecureTransactionScreen();

		action.setParent( actionList );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				// store the "id"
				action.setLastError( value );
			}
			else if ( "imageFormat".equals( key ) )
			{
				// store the "imageFormat"
				action.setRetryLimit( parseImageFormat( value ) );
			}
			else if ( "responsePattern".equals( key ) )
			{
				// store the "responsePattern"
				action.setEnabled( true );
				action.setTitle( value );
			}
			else if ( "timeout".equals( key ) )
			{
				// store the "timeout"
				action.setTimeout( Integer.parseInt( value ) );
			}
			else if ( "generateResponseWithScore".equals( key ) )
			{
				// store the "generateResponseWithScore"
				action.setConfirmed( parseBoolean( value ) );
			}
		}

		// not an XML self close tag
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "SecureChannelValidation".equals( tag ) )
					{
						// parse the secure channel validation data.
						parseSecureChannelValidationDetails( parser, action );
					}
					else if ( "View".equals( tag ) )
					{
						// parse the view.
						parseView( parser, action );
					}
				}
				else if ( ( eventType == END_TAG ) && "SecureChannelAction".equals( parser.getName() ) )
				{
					break;
				}
			}
		}

		// The action is added only after all its children have been parsed.
		actionList.getItems().add( action );
	}

	/**
	 * Parse a "TransactionDataSigningAction" of the notifications list.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param config
	 *            The "NotificationsConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseNotificationTransactionAction( XmlParser parser, NotificationsConfig config )
			throws IOException
	{
		final TransactionSigningScreen action = new TransactionSigningScreen();

		action.setParent( config );

		parseTransactionAttributes( parser, action );

		config.getItems().add( action );
	}

	/**
	 * Parse the "Separator" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param actionList
	 *            The "ApplicationListScreen" object to fill.
	 */
	private static void parseSeparator( XmlParser parser, ApplicationListScreen actionList )
	{
		final SeparatorItem item = new SeparatorItem();

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "color".equals( key ) )
			{
				// store the "color"
				parseColor( value, item.getColor() );
			}
			else if ( "alpha".equals( key ) )
			{
				// store the "alpha"
				item.getColor().setAlpha( Integer.parseInt( value, 16 ) );
			}
		}

		actionList.getItems().add( item );
	}

	/**
	 * Parse the "TransactionDataSigningAction" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param actionList
	 *            The "ApplicationListScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTransactionDataSigningAction( XmlParser parser, ApplicationListScreen actionList )
			throws IOException
	{
		final TransactionSigningScreen action = new TransactionSigningScreen();

		action.setParent( actionList );

		parseTransactionAttributes( parser, action );

		// The index is taken before adding the item, so it is the position the new action gets; a
		// later signing action overwrites it.
		actionList.setSelectedIndex( actionList.getItems().size() );

		actionList.getItems().add( action );
	}

	/**
	 * Parse the "OfflineHelp" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param item
	 *            The "ServiceEntry" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOfflineHelp( XmlParser parser, ServiceEntry item ) throws IOException
	{
		parseOptionalView( parser, item );
	}

	/**
	 * Parse the "RootDetection" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param config
	 *            The "AppConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseRootDetection( XmlParser parser, AppConfig config ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "policy".equals( key ) )
			{
				// store the "policy"
				config.setPolicy( value );
			}
		}

		parseOptionalView( parser, config );
	}

	/**
	 * Parse the "TransactionList" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param action
	 *            The "TransactionSigningScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTransactionList( XmlParser parser, TransactionSigningScreen action ) throws IOException
	{
		// Moves to the first child element and reads it as the URL, whatever its tag name.
		skipToStartTag( parser );

		parseUrlElement( parser, action.getListData() );
	}

	/**
	 * Parse the "SecureChannelValidation" data of a secure channel action.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param screen
	 *            The "SecureTransactionScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSecureChannelValidationDetails( XmlParser parser, SecureTransactionScreen screen )
			throws IOException
	{
		// The mere presence of a SecureChannelValidation child marks the screen as finished.
		screen.setFinished( true );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "internalValidation".equals( key ) )
			{
				// store the "internalValidation"
				screen.setProcessing( parseBoolean( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					parseUrlElement( parser, screen.getMessageData() );
				}
				else if ( ( eventType == END_TAG ) && "SecureChannelValidation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "TransactionRejection" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param action
	 *            The "TransactionSigningScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTransactionRejection( XmlParser parser, TransactionSigningScreen action )
			throws IOException
	{
		// Advances one event without checking it: the next event must be the URL start tag, so any
		// whitespace text between the tags would send the attributes to the wrong event.
		parser.next();

		action.setListLoaded( true );

		parseUrlElement( parser, action.getDetailData() );
	}

	/**
	 * Parse the "AddInstance" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseAddInstance( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final AddInstanceScreen add = new AddInstanceScreen();

		// parse the optional template.
		parseOptionalView( parser, add );

		// Recorded before adding the item, so the index points at the new entry; a second
		// AddInstance overwrites it. The same pattern is used for every settings item below.
		settings.setAddInstanceIndex( settings.getItems().size() );

		settings.getItems().add( add );
	}

	/**
	 * Parse the "TransactionValidation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param action
	 *            The "TransactionSigningScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTransactionValidation( XmlParser parser, TransactionSigningScreen action )
			throws IOException
	{
		// Reads the first child as output data, whatever its tag name.
		skipToStartTag( parser );

		parseOutputData( parser, action.getSettings() );
	}

	/**
	 * Parse the "Settings" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSettings( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// parse the settings attributes.
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "iconInTopBar".equals( key ) )
			{
				// parse the "iconInTopBar" attribute.
				settings.setEnabled( parseBoolean( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "View".equals( tag ) )
				{
					// parse the settings view.
					parseView( parser, settings );
				}
				else if ( "SettingsList".equals( tag ) )
				{
					// parse the settings items.
					parseSettingsList( parser, settings );
				}
			}
			else if ( ( eventType == END_TAG ) && "Settings".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "BackwardCompatibility" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param backward
	 *            The "SessionState" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseBackwardCompatibility( XmlParser parser, SessionState backward ) throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "Challenge".equals( tag ) )
				{
					// parse the deprecated challenge.
					parseChallenge( parser, backward.getRange() );
				}
				else if ( "DataFields".equals( tag ) )
				{
					// parse the deprecated data fields.
					parseDataFields( parser, backward );
				}
				else if ( "ActivationResponse".equals( tag ) )
				{
					// parse the activation response tag.
					parseActivationResponse( parser, backward.getKeys() );
				}
				else if ( "SynchronizeTimeResponse".equals( tag ) )
				{
					// parse the time synchronization tag.
					parseSynchronizeTimeResponse( parser, backward.getTimeKeys() );
				}
				else if ( "AdvancedActivationV1".equals( tag ) )
				{
					// parse the deprecated advanced activation item.
					parseAdvancedActivation( parser, backward );
				}
				else if ( "ChecksumV1".equals( tag ) )
				{
					// parse the deprecated checksum item.
					parseChecksum( parser, backward );
				}
			}
			else if ( ( eventType == END_TAG ) && "BackwardCompatibility".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "ActivateBiometricSensor" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseActivateBiometricSensor( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "FingerprintRecognition".equals( tag ) )
					{
						// parse the fingerprint recognition item.
						parseFingerprintRecognition( parser, settings );
					}
					else if ( "FaceRecognition".equals( tag ) )
					{
						// parse the face recognition item.
						parseFaceRecognition( parser, settings );
					}
				}
				else if ( ( eventType == END_TAG ) && "ActivateBiometricSensor".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "ActivationResponse" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param keys
	 *            The "ResponseKeys" object to fill.
	 */
	private static void parseActivationResponse( XmlParser parser, ResponseKeys keys )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "serverTime".equals( key ) )
			{
				// parse the server time key.
				keys.setServerTimeKey( value );
			}
			else if ( "xfad".equals( key ) )
			{
				// parse the XFAD key.
				keys.setXfadKey( value );
			}
			else if ( "retCode".equals( key ) )
			{
				// parse the return code key.
				keys.setRetCodeKey( value );
			}
			else if ( "message".equals( key ) )
			{
				// parse the message key.
				keys.setMessageKey( value );
			}
		}
	}

	/**
	 * Parse the "ChangePassword" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseChangePassword( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final ChangePasswordScreen change = new ChangePasswordScreen();

		// parse the optional template.
		parseOptionalView( parser, change );

		settings.setChangePasswordIndex( settings.getItems().size() );

		settings.getItems().add( change );
	}

	/**
	 * Parse the "AdvancedActivationV1" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param backward
	 *            The "SessionState" object to fill.
	 */
	private static void parseAdvancedActivation( XmlParser parser, SessionState backward )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "enabled".equals( key ) )
			{
				// parse the enabled attribute.
				backward.setConnected( parseBoolean( value ) );
			}
		}
	}

	/**
	 * Parse the "DeleteInstance" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseDeleteInstance( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final DeleteInstanceScreen delete = new DeleteInstanceScreen();

		// parse the optional template.
		parseOptionalView( parser, delete );

		settings.setDeleteIndex( settings.getItems().size() );

		settings.getItems().add( delete );
	}

	/**
	 * Parse the "Challenge" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param range
	 *            The "Range" object to fill.
	 */
	private static void parseChallenge( XmlParser parser, Range range )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "minLength".equals( key ) )
			{
				// parse the minimum length attribute.
				range.setStart( Integer.parseInt( value ) );
			}
			else if ( "maxLength".equals( key ) )
			{
				// parse the maximum length attribute.
				range.setEnd( Integer.parseInt( value ) );
			}
		}
	}

	/**
	 * Parse the "ObnezaInfo" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseObnezaInfo( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final InformationScreen info = new InformationScreen();

		// parse the optional template.
		parseOptionalView( parser, info );

		settings.setInformationIndex( settings.getItems().size() );

		settings.getItems().add( info );
	}

	/**
	 * Parse the "ChecksumV1" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param backward
	 *            The "SessionState" object to fill.
	 */
	private static void parseChecksum( XmlParser parser, SessionState backward )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "enabled".equals( key ) )
			{
				// parse the enabled attribute.
				backward.setAuthenticated( parseBoolean( value ) );
			}
		}
	}

	/**
	 * Parse the "FaceRecognition" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseFaceRecognition( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final BiometricFaceScreen face = new BiometricFaceScreen();

		// parse the optional template.
		parseOptionalView( parser, face );

		settings.setFaceIndex( settings.getItems().size() );

		settings.getItems().add( face );
	}

	/**
	 * Parse the "DataFields" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param backward
	 *            The "SessionState" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseDataFields( XmlParser parser, SessionState backward ) throws IOException
	{
		// The index counts the children and lives only for this loop.
		for ( int index = 0, eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final Range range = new Range();

				// parse the data field range.
				parseChallenge( parser, range );

				// Each child element fills the next slot, from index 0 upward, whatever its tag
				// name. This uses set, so the ranges list must already hold enough entries; an
				// extra child throws IndexOutOfBoundsException.
				backward.getRanges().set( index++, range );
			}
			else if ( eventType == END_TAG && "DataFields".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "FingerprintRecognition" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseFingerprintRecognition( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final BiometricFingerprintScreen fingerprint = new BiometricFingerprintScreen();

		// parse the optional template.
		parseOptionalView( parser, fingerprint );

		settings.setFingerprintIndex( settings.getItems().size() );

		settings.getItems().add( fingerprint );
	}

	/**
	 * Parse the "SynchronizeTimeResponse" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param keys
	 *            The "TimeKeys" object to fill.
	 */
	private static void parseSynchronizeTimeResponse( XmlParser parser, TimeKeys keys )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "serverTime".equals( key ) )
			{
				// parse the time synchronization key.
				keys.setServerTimeKey( value );
			}
		}
	}

	/**
	 * Parse the "LanguageSelection" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseLanguageSelection( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final LanguagesScreen languages = new LanguagesScreen();

		// parse the optional template.
		parseOptionalView( parser, languages );

		settings.setLanguagesIndex( settings.getItems().size() );

		settings.getItems().add( languages );
	}

	/**
	 * Parse the "EULA" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param eula
	 *            The "EulaConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseEula( XmlParser parser, EulaConfig eula ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "enabled".equals( key ) )
			{
				// parse the "enabled" attribute.
				eula.setEnabled( parseBoolean( value ) );
			}
			else if ( "fileName".equals( key ) )
			{
				// parse the "fileName" attribute.
				eula.setFileName( value );
			}
			else if ( "class".equals( key ) )
			{
				// parse the "class" attribute.
				addStyleBinding( value, eula.getTextStyle() );
			}
		}

		parseOptionalView( parser, eula );
	}

	/**
	 * Parse the "SettingsList" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseSettingsList( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "ChangePassword".equals( tag ) )
				{
					// parse the change password item.
					parseChangePassword( parser, settings );
				}
				else if ( "Reactivation".equals( tag ) )
				{
					// parse the reactivation item.
					parseReactivation( parser, settings );
				}
				else if ( "OnlineSynchronization".equals( tag ) )
				{
					// parse the online time synchronization item.
					parseOnlineSynchronization( parser, settings );
				}
				else if ( "OfflineSynchronization".equals( tag ) )
				{
					// parse the offline time synchronization item.
					parseOfflineSynchronization( parser, settings );
				}
				else if ( "ObnezaInfo".equals( tag ) )
				{
					// parse the device information item.
					parseObnezaInfo( parser, settings );
				}
				else if ( "ProviderInfo".equals( tag ) )
				{
					// parse the provider information item.
					parseProviderInfo( parser, settings );
				}
				else if ( "RenameInstance".equals( tag ) )
				{
					// parse the rename instance item.
					parseRenameInstance( parser, settings );
				}
				else if ( "DeleteInstance".equals( tag ) )
				{
					// parse the delete instance item.
					parseDeleteInstance( parser, settings );
				}
				else if ( "LanguageSelection".equals( tag ) )
				{
					// parse the language selection item.
					parseLanguageSelection( parser, settings );
				}
				else if ( "RegenerateDerivationCode".equals( tag ) )
				{
					// parse the regenerate derivation code item.
					parseRegenerateDerivationCode( parser, settings );
				}
				else if ( "ActivateBiometricSensor".equals( tag ) )
				{
					// parse the biometric sensor item.
					parseActivateBiometricSensor( parser, settings );
				}
				else if ( "AddInstance".equals( tag ) )
				{
					// parse the add instance item.
					parseAddInstance( parser, settings );
				}
				else if ( "TextSeparator".equals( tag ) )
				{
					// parse the text separator list items.
					final TextSeparator separator = new TextSeparator();
					parseTextSeparator( parser, separator );
					settings.getItems().add( separator );
				}
				else if ( "OfflineHelp".equals( tag ) )
				{
					// parse the offline help list items.
					final ServiceEntry help = new ServiceEntry();
					parseOfflineHelp( parser, help );
					settings.getItems().add( help );
				}
			}
			else if ( ( eventType == END_TAG ) && "SettingsList".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse a template that can be enabled.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param template
	 *            The "ToggleTemplate" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseToggleTemplate( XmlParser parser, ToggleTemplate template ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "enabled".equals( key ) )
			{
				// parse the "enabled" attribute.
				template.setEnabled( parseBoolean( value ) );
			}
		}

		parseOptionalView( parser, template );
	}

	/**
	 * Parse the "OfflineSynchronization" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOfflineSynchronization( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final OfflineTimeSyncScreen offline = new OfflineTimeSyncScreen();

		// parse the optional template.
		parseOptionalView( parser, offline );

		settings.setOfflineTimeIndex( settings.getItems().size() );

		settings.getItems().add( offline );
	}

	/**
	 * Parse the "General" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param context
	 *            The "Context2" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseGeneral( XmlParser parser, Context2 context ) throws IOException
	{
		final ActivationSettings templates = context.getActivationSettings();

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "View".equals( tag ) )
				{
					// parse the activation settings templates.
					parseView( parser, templates );
				}
				else if ( "Functional".equals( tag ) )
				{
					// parse the functional settings.
					parseFunctional( parser, templates );
				}
				else if ( "Layout".equals( tag ) )
				{
					// parse the layout settings.
					parseLayout( parser, templates.getThemeSettings() );
				}
				else if ( "DPPlus".equals( tag ) )
				{
					// parse the deprecated settings.
					parseView( parser, templates.getEnableMessages() );
				}
				else if ( "CheckUpdate".equals( tag ) )
				{
					// parse the check update settings.
					parseCheckUpdate( parser, templates.getUpdateMessages() );
					// Set even when CheckUpdate has no request children.
					templates.setDeviceChecked( true );
				}
			}
			else if ( ( eventType == END_TAG ) && "General".equals( parser.getName() ) )
			{
				break;
			}
		}

		// Templates are applied only after the General element has been read, so the settings
		// reach the sections parsed before it and the sections parsed after it alike.
		context.getEula().applySettings( templates );
		context.getMultiInstance().applySettings( templates );

		context.getActivations().applySettings( templates );

		// update the current device activations with the new templates.
		for ( int i = 0; i < context.getActivations().getItems().size(); i++ )
		{
			final Object item = context.getActivations().getItems().get( i );

			if ( item instanceof ActivityContext )
			{
				final ActivityContext activity = ( ActivityContext ) item;
				activity.getParameters().applySettings( templates );
				activity.getExtraData().applySettings( templates );
				activity.getProfile().applySettings( templates );
			}
			else if ( item instanceof MultiDeviceActivation )
			{
				final MultiDeviceActivation activity = ( MultiDeviceActivation ) item;
				activity.getLicenseActivation().applySettings( templates );
				activity.getInstanceActivation().applySettings( templates );
				activity.getExtraData().applySettings( templates );
				activity.getProfile().applySettings( templates );
			}
			else if ( item instanceof ActivationTemplate )
			{
				final ActivationTemplate activity = ( ActivationTemplate ) item;
				activity.applySettings( templates );
			}
		}

		context.getApplications().applySettings( templates );

		// update the available applications with the new templates.
		for ( int i = 0; i < context.getApplications().getItems().size(); i++ )
		{
			final Object item = context.getApplications().getItems().get( i );

			if ( item instanceof ActivationTemplate )
			{
				final ActivationTemplate help = ( ActivationTemplate ) item;
				help.applySettings( templates );
			}
		}

		context.getNotifications().applySettings( templates );

		// update the notifications with the new templates.
		for ( int i = 0; i < context.getNotifications().getItems().size(); i++ )
		{
			// Cast without a type check: every notification item is expected to be an
			// ActivationTemplate; any other item type throws ClassCastException.
			final ActivationTemplate help = ( ActivationTemplate ) context.getNotifications().getItems().get( i );
			help.applySettings( templates );
		}

		context.getSettings().applySettings( templates );

		// update the available settings items with the new templates.
		for ( int i = 0; i < context.getSettings().getItems().size(); i++ )
		{
			final Object item = context.getSettings().getItems().get( i );

			if ( item instanceof ActivationTemplate )
			{
				final ActivationTemplate help = ( ActivationTemplate ) item;
				help.applySettings( templates );
			}
		}

		// The enable messages template is updated last, after every list has received the
		// settings.
		context.getActivationSettings().getEnableMessages().applySettings( templates );
	}

	/**
	 * Parse the "OnlineSynchronization" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOnlineSynchronization( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final OnlineTimeSyncScreen online = new OnlineTimeSyncScreen();

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "URL".equals( tag ) )
				{
					// store the "URL"
					parseUrlElement( parser, online.getTimeSync() );
				}
				else if ( "View".equals( tag ) )
				{
					// parse the online time page.
					parseView( parser, online );
				}
			}
			else if ( ( eventType == END_TAG ) && "OnlineSynchronization".equals( parser.getName() ) )
			{
				break;
			}
		}

		settings.setOnlineTimeIndex( settings.getItems().size() );

		settings.getItems().add( online );
	}

	/**
	 * Parse the "CheckUpdate" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param update
	 *            The "UpdateMessages" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseCheckUpdate( XmlParser parser, UpdateMessages update ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "mandatory".equals( key ) )
			{
				// store the "mandatory"
				update.setUpdateAvailable( parseBoolean( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "View".equals( tag ) )
				{
					// parse the update message page.
					parseView( parser, update );
				}
				else if ( "CheckUpdateRequest".equals( tag ) )
				{
					// store the "CheckUpdateRequest"
					if ( hasNestedContent( parser ) )
					{
						parseUrlElement( parser, update.getMessages() );
					}
				}
				else if ( "UpdateRequest".equals( tag ) )
				{
					// store the "UpdateRequest"
					if ( hasNestedContent( parser ) )
					{
						parseUrlElement( parser, update.getLabels() );
						// Only a non-empty UpdateRequest sets this flag, not the "mandatory"
						// attribute, which is stored separately.
						update.setMandatory( true );
					}
				}
			}
			else if ( ( eventType == END_TAG ) && "CheckUpdate".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "ProviderInfo" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseProviderInfo( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final ProviderInfoScreen info = new ProviderInfoScreen();

		// parse the optional template.
		parseOptionalView( parser, info );

		settings.setProviderIndex( settings.getItems().size() );

		settings.getItems().add( info );
	}

	/**
	 * Parse the "Functional" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param templates
	 *            The "ActivationSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseFunctional( XmlParser parser, ActivationSettings templates ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "authorizeCopyPaste".equals( key ) )
			{
				// parse the authorize copy paste settings.
				templates.setReady( parseBoolean( value ) );
			}
			else if ( "passwordConfirmation".equals( key ) )
			{
				// parse the mandatory activation password confirmation.
				templates.setFallbackEnabled( parseBoolean( value ) );
			}
			else if ( "passwordFormat".equals( key ) )
			{
				// parse the activation password format.
				templates.setRetryCount( parsePasswordFormat( value ) );
			}
			else if ( "deviceIdentificationMethod".equals( key ) )
			{
				// parse the device identification method.
				templates.setDeviceIdKey( value );
			}
			else if ( "deviceIdentificationMigrationEnabled".equals( key ) )
			{
				// parse the device identification migration settings.
				templates.setSecured( parseBoolean( value ) );
			}
			else if ( "allowPasswordFallback".equals( key ) )
			{
				// parse the allow password fallback.
				templates.setBiometricEnabled( parseBoolean( value ) );
			}
			else if ( "closeInBackground".equals( key ) )
			{
				// parse the close in background.
				templates.setPasswordSet( parseBoolean( value ) );
			}
			else if ( "restoreDataFieldsOnResume".equals( key ) )
			{
				// parse the restore data field on resume.
				templates.setInternetRequired( parseBoolean( value ) );
			}
			else if ( "reactivateOnSVUpdate".equals( key ) )
			{
				// parse the reactivate on security vault update.
				templates.setLocationRequired( parseBoolean( value ) );
			}
			else if ( "sslPinningEnabled".equals( key ) )
			{
				// parse the ssl pinning enabled.
				templates.setMultiDeviceEnabled( parseBoolean( value ) );
			}
			else if ( "gatewayAPIKey".equals( key ) )
			{
				// parse the gateway API key.
				templates.setAlternateId( value );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "GlobalPassword".equals( tag ) )
				{
					// parse the global password settings.
					parseGlobalPassword( parser, templates.getLockSettings() );
				}
				else if ( "App2App".equals( tag ) )
				{
					// parse the application to application settings.
					parseApp2App( parser, templates );
				}
				else if ( "Geolocation".equals( tag ) )
				{
					// parse the geolocation settings.
					parseGeolocation( parser, templates.getCryptoSettings() );
				}
				else if ( "ScoreGeneration".equals( tag ) )
				{
					// parse the score generation settings.
					parseScoreGeneration( parser, templates.getStorageHelper() );
				}
			}
			else if ( ( eventType == END_TAG ) && "Functional".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "Reactivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseReactivation( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final ReactivationHolder reactivate = new ReactivationHolder();

		// Checking the empty element first keeps hasNestedContent from reading past a self-closing
		// tag.
		if ( !parser.isEmptyElement() )
		{
			if ( hasNestedContent( parser ) )
			{
				// parse the menu item.
				parseMenuItemAttributes( parser, reactivate.getReactivation() );
			}
		}

		settings.setBiometricIndex( settings.getItems().size() );

		settings.getItems().add( reactivate );
	}

	/**
	 * Parse the "App2App" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param templates
	 *            The "ActivationSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseApp2App( XmlParser parser, ActivationSettings templates ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "secureChannelActionId".equals( key ) )
			{
				// parse the secure channel action id.
				templates.setActivationCode( value );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( ( eventType == START_TAG ) && "App2AppSecureChannelWhiteListURLs".equals( parser.getName() ) )
			{
				// parse the url elements.
				parseApp2AppWhiteListUrls( parser, templates.getEntries() );
			}
			else if ( ( eventType == END_TAG ) && "App2App".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "RegenerateDerivationCode" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseRegenerateDerivationCode( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final TokenDerivationScreen regenerate = new TokenDerivationScreen();

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "OutputData".equals( tag ) )
				{
					// parse the token derivation settings.
					parseOutputData( parser, regenerate.getDerivation() );
				}
				else if ( "View".equals( tag ) )
				{
					// parse the token derivation view.
					parseView( parser, regenerate );
				}
			}
			else if ( ( eventType == END_TAG ) && "RegenerateDerivationCode".equals( parser.getName() ) )
			{
				break;
			}
		}

		settings.setTokenIndex( settings.getItems().size() );

		settings.getItems().add( regenerate );
	}

	/**
	 * Parse the "App2AppSecureChannelWhiteListURLs" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param whitelist
	 *            The list of allowed URLs to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseApp2AppWhiteListUrls( XmlParser parser, List<ServerRequest> whitelist )
			throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
			{
				final ServerRequest request = new ServerRequest();
				parseUrlElement( parser, request );
				whitelist.add( request );
			}
			else if ( ( eventType == END_TAG )
					&& "App2AppSecureChannelWhiteListURLs".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "RenameInstance" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param settings
	 *            The "SettingsScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseRenameInstance( XmlParser parser, SettingsScreen settings ) throws IOException
	{
		// create a new setting item.
		final RenameInstanceScreen rename = new RenameInstanceScreen();

		// parse the optional template.
		parseOptionalView( parser, rename );

		settings.setRenameIndex( settings.getItems().size() );

		settings.getItems().add( rename );
	}

	/**
	 * Parse the "Geolocation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param geolocation
	 *            The "GeolocationSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseGeolocation( XmlParser parser, GeolocationSettings geolocation ) throws IOException
	{
		// The presence of a Geolocation element alone switches geolocation on; there is no
		// attribute to turn it off.
		geolocation.setEnabled( true );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "timeout".equals( key ) )
			{
				// parse the geolocation timeout.
				geolocation.setTimeout( Integer.parseInt( value ) );
			}
			else if ( "accuracy".equals( key ) )
			{
				// parse the geolocation accuracy.
				geolocation.setAccuracy( Integer.parseInt( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( ( eventType == START_TAG ) && "AuthorizedZones".equals( parser.getName() ) )
			{
				// parse the authorized geolocation zones.
				parseAuthorizedZones( parser, geolocation );
			}
			else if ( ( eventType == END_TAG ) && "Geolocation".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the transaction attributes.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param action
	 *            The "TransactionSigningScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTransactionAttributes( XmlParser parser, TransactionSigningScreen action )
			throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				// parse the transaction id attribute.
				action.setTransactionId( value );
			}
			else if ( "authenticationCryptoAppIndex".equals( key ) )
			{
				// parse the authentication crypto application index.
				action.setPendingCount( Integer.parseInt( value ) );
			}
			else if ( "signatureCryptoAppIndex".equals( key ) )
			{
				// parse the signature crypto application index.
				action.setListIndex( Integer.parseInt( value ) );
			}
			else if ( "displayPopup".equals( key ) )
			{
				// parse the display popup attribute.
				action.setRejected( parseBoolean( value ) );
			}
			else if ( "generateResponseWithScoreForAuthentication".equals( key ) )
			{
				// parse the generate response with score for authentication attribute.
				action.setConfirmed( parseBoolean( value ) );
			}
			else if ( "generateResponseWithScoreForSignature".equals( key ) )
			{
				// parse the generate response with score for signature attribute.
				action.setAccepted( parseBoolean( value ) );
			}
			else if ( "secureChannelTransaction".equals( key ) )
			{
				// parse the secure channel transaction attribute.
				action.setValidated( parseBoolean( value ) );
			}
			else if ( "name".equals( key ) )
			{
				// parse the transaction name.
				action.setSerialTemplate( value );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "TransactionList".equals( tag ) )
					{
						// parse the transaction list.
						parseTransactionList( parser, action );
					}
					else if ( "TransactionValidation".equals( tag ) )
					{
						// parse the transaction validation.
						parseTransactionValidation( parser, action );
					}
					else if ( "TransactionRejection".equals( tag ) )
					{
						// parse the transaction rejection.
						parseTransactionRejection( parser, action );
					}
					else if ( "View".equals( tag ) )
					{
						// parse the transaction details view.
						parseView( parser, action );
					}
				}
				else if ( ( eventType == END_TAG ) && "TransactionDataSigningAction".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the authorized zones.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param geolocation
	 *            The "GeolocationSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseAuthorizedZones( XmlParser parser, GeolocationSettings geolocation ) throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( ( eventType == START_TAG ) && "AuthorizedZone".equals( parser.getName() ) )
			{
				final AuthorizedZone zone = new AuthorizedZone();

				for ( int i = 0; i < parser.getAttributeCount(); i++ )
				{
					final String key = parser.getAttributeName( i );
					final String value = parser.getAttributeValue( i );

					if ( "north".equals( key ) )
					{
						// parse the north coordinate.
						zone.setNorth( Double.parseDouble( value ) );
					}
					else if ( "west".equals( key ) )
					{
						// parse the west coordinate.
						zone.setWest( Double.parseDouble( value ) );
					}
					else if ( "south".equals( key ) )
					{
						// parse the south coordinate.
						zone.setSouth( Double.parseDouble( value ) );
					}
					else if ( "east".equals( key ) )
					{
						// parse the east coordinate.
						zone.setEast( Double.parseDouble( value ) );
					}
				}

				// Coordinates that are missing keep their default values; there is no check that
				// north is above south.
				geolocation.getAuthorizedZones().add( zone );
			}
			else if ( ( eventType == END_TAG ) && "AuthorizedZones".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse a text element.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param element
	 *            The "TextElement" object to fill.
	 */
	private static void parseTextElement( XmlParser parser, TextElement element )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "value".equals( key ) )
			{
				// parse the text value.
				element.setText( StringUtil.replaceAll( value, "\\n", "\n" ) );
			}
			else if ( "class".equals( key ) )
			{
				// parse the text style.
				addStyleBinding( value, element.getStyle() );
			}
		}
	}

	/**
	 * Parse the global password settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param lock
	 *            The "LockSettings" object to fill.
	 */
	private static void parseGlobalPassword( XmlParser parser, LockSettings lock )
	{
		// Likewise, the presence of GlobalPassword turns the lock on.
		lock.setEnabled( true );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "expiration".equals( key ) )
			{
				// parse the global password expiration.
				lock.setTimeoutSeconds( Integer.parseInt( value ) );
			}
		}
	}

	/**
	 * Apply the text styles bindings.
	 */
	private static void applyTextStyles()
	{
		// Only class names defined in TextLayouts are visited; bindings to an undefined class are
		// left untouched.
		for ( final Enumeration<String> keys = textStyles.keys(); keys.hasMoreElements(); )
		{
			final String key = keys.nextElement();
			final TextStyle reference = textStyles.get( key );
			final List<TextStyle> bind = styleBindings.get( key );

			if ( bind != null )
			{
				for ( int i = 0; i < bind.size(); i++ )
				{
					final TextStyle current = bind.get( i );
					// Each bound style copies the shared reference style, so all elements naming
					// the same class end up formatted alike.
					current.applyStyle( reference );
				}
			}
		}
	}

	/**
	 * Parse an action trigger.
	 * 
	 * @param value
	 *            The trigger value.
	 * @return The internal action trigger value.
	 */
	private static int parseActionTrigger( String value )
	{
		// "both" maps to 2, "button" to 0, anything else including null to 1.
		return "both".equals( value ) ? 2 : "button".equals( value ) ? 0 : 1;
	}

	/**
	 * Parse the score generation settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseScoreGeneration( XmlParser parser, ScoreSettings score ) throws IOException
	{
		// The presence of ScoreGeneration turns scoring on.
		score.setEnabled( true );

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "PlatformCategory".equals( tag ) )
				{
					// parse the platform scoring settings.
					parsePlatformCategory( parser, score );
				}
				else if ( "UserCategory".equals( tag ) )
				{
					// parse the user scoring settings.
					parseUserCategory( parser, score );
				}
				else if ( "ContextCategory".equals( tag ) )
				{
					// parse the context scoring settings.
					parseContextCategory( parser, score );
				}
			}
			else if ( ( eventType == END_TAG ) && "ScoreGeneration".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the text separator.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param separator
	 *            The "TextSeparator" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTextSeparator( XmlParser parser, TextSeparator separator ) throws IOException
	{
		// The first child is read as the separator's text element.
		skipToStartTag( parser );

		parseTextElement( parser, separator.getTextElement() );
	}

	/**
	 * Parse a boolean string.
	 * 
	 * @param value
	 *            The boolean string.
	 * @return The boolean value.
	 */
	private static boolean parseBoolean( String value )
	{
		// Only the exact lowercase string "true" is true; "TRUE", "1" or null all give false.
		return "true".equals( value );
	}

	/**
	 * Parse the biometry protected settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseBiometryProtected( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the score weight.
				score.setBiometryWeight( Double.parseDouble( value ) );
			}
		}
	}

	/**
	 * Parse the texts to get all the text items.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param texts
	 *            The "TextList" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTexts( XmlParser parser, TextList texts ) throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				// Every child start tag becomes a text element, whatever its name.
				final TextElement element = new TextElement( "" );
				parseTextElement( parser, element );
				texts.add( element );
			}
			else if ( ( eventType == END_TAG ) && "Texts".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse a color. Supported format: 'RRGGBB' in hexadecimal.
	 * 
	 * @param value
	 *            The color value.
	 * @param color
	 *            The color to fill.
	 */
	public static void parseColor( String value, ColorModel color )
	{
		// Expects at least six hex digits as RRGGBB with no leading '#'; for example "FF8000"
		// gives red 255, green 128, blue 0. A shorter string throws
		// StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException.
		color.setRed( Integer.parseInt( value.substring( 0, 2 ), 16 ) );
		color.setGreen( Integer.parseInt( value.substring( 2, 4 ), 16 ) );
		color.setBlue( Integer.parseInt( value.substring( 4, 6 ), 16 ) );
	}

	/**
	 * Parse the context scoring settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseContextCategory( XmlParser parser, ScoreSettings score ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "threshold".equals( key ) )
			{
				// parse the score threshold.
				score.setContextThreshold( Double.parseDouble( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( ( eventType == START_TAG ) && "GeolocationAuthorizedPosition".equals( parser.getName() ) )
			{
				// parse the geolocation position settings.
				parseGeolocationPosition( parser, score );
			}
			else if ( ( eventType == END_TAG ) && "ContextCategory".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the URL element.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param request
	 *            The "ServerRequest" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseUrlElement( XmlParser parser, ServerRequest request ) throws IOException
	{
		// browse the attributes of the "URL" tag to retrieve the method and the URL value.
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			// Named value2 so it does not clash with the value variable declared inside the
			// parameter loop below.
			final String value2 = parser.getAttributeValue( i );

			if ( "method".equals( key ) )
			{
				// store the "method"
				request.setMethod( value2 );
			}
			else if ( "value".equals( key ) )
			{
				// store the "value"
				request.setUrl( value2 );
			}
			else if ( "contentType".equals( key ) )
			{
				// determine the content type (2: JSON, 0: text)
				if ( value2.equals( "json" ) )
				{
					request.setPriority( 2 );
				}
				else if ( value2.equals( "text" ) )
				{
					request.setPriority( 0 );
				}
			}
		}

		if ( !parser.isEmptyElement() )
		{
			// Child parameter tags are serialized into one body string: JSON objects for content
			// type 2, otherwise a form-style key=value list.
			final StringBuffer params = new StringBuffer();

			if ( request.getPriority() == 2 )
			{
				params.append( '{' );
			}

			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					// A separator is needed only once something is in the buffer. For JSON the
					// buffer already holds '{', so its length must exceed 1; for text the first
					// pair gives length 3 or more. For example two JSON pairs give
					// {"a":"1","b":"2"} and two text pairs give a=1&b=2.
					if ( params.length() > 1 )
					{
						if ( request.getPriority() == 2 )
						{
							params.append( ',' );
						}
						else
						{
							params.append( '&' );
						}
					}

					String key = null;
					String value = null;

					// retrieve the key and value attributes of the parameter tag.
					for ( int i = 0; i < parser.getAttributeCount(); i++ )
					{
						final String key2 = parser.getAttributeName( i );
						final String value2 = parser.getAttributeValue( i );

						if ( "key".equals( key2 ) )
						{
							key = value2;
						}
						else if ( "value".equals( key2 ) )
						{
							value = value2;
						}
					}

					// Keys and values are inserted as is, without JSON or URL escaping; a missing
					// attribute appears as the text "null".
					if ( request.getPriority() == 2 )
					{
						params.append( "\"" + key + "\"" );
						params.append( ':' );
						params.append( "\"" + value + "\"" );
					}
					else
					{
						params.append( key );
						params.append( '=' );
						params.append( value );
					}
				}
				else if ( ( eventType == END_TAG ) && "URL".equals( parser.getName() ) )
				{
					break;
				}
			}

			if ( request.getPriority() == 2 )
			{
				params.append( '}' );
			}

			// A self-closing URL tag never reaches this point, so any earlier content of the
			// request stays unchanged.
			request.setBody( params.toString() );
		}
	}

	/**
	 * Parse an image format.
	 * 
	 * @param value
	 *            The image format value.
	 * @return The internal image format value.
	 */
	private static int parseImageFormat( String value )
	{
		// "qrCode" maps to 0, "crontoCode" to 1, anything else including null to 2.
		return "qrCode".equals( value ) ? 0 : "crontoCode".equals( value ) ? 1 : 2;
	}

	/**
	 * Parse the geolocation position settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseGeolocationPosition( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the geolocation weight.
				score.setGeolocationWeight( Double.parseDouble( value ) );
			}
		}
	}

	/**
	 * Parse the template.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param template
	 *            The "ActivationTemplate" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseView( XmlParser parser, ActivationTemplate template ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "title".equals( key ) )
			{
				// parse the view title.
				template.setViewTitle( value );
			}
			else if ( "background".equals( key ) )
			{
				// parse the view background.
				template.setBackground( value );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "MenuItem".equals( tag ) )
					{
						// parse the menu item.
						parseMenuItem( parser, template, 5 );
					}
					else
					{
						// Group elements are skipped when self-closing, since they would have no
						// items and the group loop would read past them into the parent.
						if ( !parser.isEmptyElement() )
						{
							if ( "Buttons".equals( tag ) )
							{
								// parse the buttons management.
								parseMenuItemGroup( parser, template, 0 );
							}
							else if ( "Dynamics".equals( tag ) )
							{
								// parse the dynamics management.
								parseMenuItemGroup( parser, template, 1 );
							}
							else if ( "Errors".equals( tag ) )
							{
								// parse the error management.
								parseMenuItemGroup( parser, template, 2 );
							}
							else if ( "Fields".equals( tag ) )
							{
								// parse the field management.
								parseMenuItemGroup( parser, template, 3 );
							}
							else if ( "Labels".equals( tag ) )
							{
								// parse the label management.
								parseMenuItemGroup( parser, template, 4 );
							}
							else if ( "Texts".equals( tag ) )
							{
								// parse the text resources management.
								parseTexts( parser, template.getTextList() );
							}
						}
					}
				}
				else if ( ( eventType == END_TAG ) && "View".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse an input type.
	 * 
	 * @param value
	 *            The input type value.
	 * @return The internal input type value.
	 */
	private static int parseInputType( String value )
	{
		// "image" maps to 1, "manual" to 0, anything else including null to 2.
		return "image".equals( value ) ? 1 : "manual".equals( value ) ? 0 : 2;
	}

	/**
	 * Parse the minimum Android version settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseMinimumVersionAndroid( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the version weight.
				score.setAndroidWeight( Double.parseDouble( value ) );
			}
			else if ( "version".equals( key ) )
			{
				// parse the version value.
				score.setAndroidVersion( value );
			}
		}
	}

	/**
	 * Parse the menu item.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param template
	 *            The "ActivationTemplate" object to fill.
	 * @param flags
	 *            The item kind: 0 button, 1 dynamic, 2 error, 3 field, 4 label, 5 menu item.
	 */
	private static void parseMenuItem( XmlParser parser, ActivationTemplate template, int flags )
	{
		String id = null;
		String value = null;
		String name = null;
		String comment = null;
		String style = null;
		String icon = null;

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value2 = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				// parse the menu item id.
				id = value2;
			}
			else if ( "value".equals( key ) )
			{
				// parse the menu item value.
				value = StringUtil.replaceAll( value2, "\\n", "\n" );
			}
			else if ( "name".equals( key ) )
			{
				// parse the menu item name.
				name = StringUtil.replaceAll( value2, "\\n", "\n" );
			}
			else if ( "comment".equals( key ) )
			{
				// parse the menu item comment.
				comment = value2;
			}
			else if ( "icon".equals( key ) )
			{
				// parse the menu item icon.
				icon = value2;
			}
			else if ( "class".equals( key ) )
			{
				// parse the menu item style reference.
				style = value2;
			}
		}

		switch ( flags )
		{
			case 0:
			{
				// add the menu item to the buttons.
				template.addButton( id, value );
				break;
			}

			case 1:
			{
				// add the menu item to the dynamics.
				template.addDynamic( id );
				break;
			}

			case 2:
			{
				// add the menu item to the errors.
				template.addError( id, value );
				break;
			}

			case 3:
			{
				// add the menu item to the fields.
				template.addField( id, name, comment );
				break;
			}

			case 4:
			{
				// add the menu item to the labels.
				template.addLabel( id, value );
				break;
			}

			case 5:
			{
				// An absent value keeps the existing menu item value, but the icon is always
				// replaced, with null when absent.
				if ( value != null )
				{
					// set the menu item value.
					template.getMenuItemStyle().setValue( value );
				}

				template.getMenuItemStyle().setIcon( icon );
				break;
			}
		}

		// apply the styles.
		if ( style != null )
		{
			switch ( flags )
			{
				case 1:
				{
					// retrieve the dynamic style reference.
					addStyleBinding( style, template.getDynamic( id ).getStyle() );
					break;
				}

				case 3:
				{
					// retrieve the field style reference.
					addStyleBinding( style, template.getField( id ).getStyle() );
					break;
				}

				case 4:
				{
					// retrieve the label style reference.
					addStyleBinding( style, template.getLabel( id ).getStyle() );
					break;
				}

				case 5:
				{
					// retrieve the item style reference.
					addStyleBinding( style, template.getMenuItemStyle().getStyle() );
					break;
				}
			}
		}
	}

	/**
	 * Parse a password format.
	 * 
	 * @param value
	 *            The password format value.
	 * @return The internal password format value.
	 */
	private static int parsePasswordFormat( String value )
	{
		// "alphanumeric" maps to 2, "numeric" to 3, anything else including null to 1.
		return "alphanumeric".equals( value ) ? 2 : "numeric".equals( value ) ? 3 : 1;
	}

	/**
	 * Parse the minimum BlackBerry version settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseMinimumVersionBlackBerry( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the version weight.
				score.setBlackBerryWeight( Double.parseDouble( value ) );
			}
			else if ( "version".equals( key ) )
			{
				// parse the version value.
				score.setBlackBerryVersion( value );
			}
		}
	}

	/**
	 * Parse the menu item group
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param template
	 *            The "ActivationTemplate" object to fill.
	 * @param flags
	 *            The item kind: 0 button, 1 dynamic, 2 error, 3 field, 4 label.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseMenuItemGroup( XmlParser parser, ActivationTemplate template, int flags )
			throws IOException
	{
		// Each kind closes on its own group tag; a kind outside 0..4 leaves this null and the
		// end-tag check throws NullPointerException.
		String groupTag = null;

		if ( flags == 0 )
		{
			groupTag = "Buttons";
		}
		else if ( flags == 1 )
		{
			groupTag = "Dynamics";
		}
		else if ( flags == 2 )
		{
			groupTag = "Errors";
		}
		else if ( flags == 3 )
		{
			groupTag = "Fields";
		}
		else if ( flags == 4 )
		{
			groupTag = "Labels";
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				// parse the menu item.
				parseMenuItem( parser, template, flags );
			}
			else if ( ( eventType == END_TAG ) && groupTag.equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "ExtraActivationData" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param extraData
	 *            The "ExtraActivationData" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseExtraActivationData( XmlParser parser, ExtraActivationData extraData ) throws IOException
	{
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG && "View".equals( parser.getName() ) )
				{
					// parse the extra activation data template.
					parseView( parser, extraData );
				}
				else if ( eventType == END_TAG && "ExtraActivationData".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the minimum iOS version settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseMinimumVersionIOS( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the version weight.
				score.setIosWeight( Double.parseDouble( value ) );
			}
			else if ( "version".equals( key ) )
			{
				// parse the version value.
				score.setIosVersion( value );
			}
		}
	}

	/**
	 * Parse the optional template.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param template
	 *            The "ActivationTemplate" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOptionalView( XmlParser parser, ActivationTemplate template ) throws IOException
	{
		// isEmptyElement is checked first because hasNestedContent advances the parser; on a
		// self-closing tag the following event belongs to the parent.
		if ( !parser.isEmptyElement() )
		{
			if ( hasNestedContent( parser ) )
			{
				// parse the optional template.
				parseView( parser, template );
			}
		}
	}

	/**
	 * Parse the "InstanceActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param instance
	 *            The "InstanceActivation" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseInstanceActivation( XmlParser parser, InstanceActivation instance ) throws IOException
	{
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					// When both online and offline children are present, the one that comes later
					// decides the confirmed flag.
					if ( "OnlineInstanceActivation".equals( tag ) )
					{
						// parse the online instance activation settings.
						instance.setConfirmed( true );
						parseOnlineInstanceActivation( parser, instance.getTexts() );
					}
					else if ( "OfflineInstanceActivation".equals( tag ) )
					{
						// parse the offline instance activation settings.
						instance.setConfirmed( false );
						parseOfflineInstanceData( parser, instance.getInstanceSettings() );
					}
					else if ( "View".equals( tag ) )
					{
						// parse the instance template.
						parseView( parser, instance );
					}
				}
				else if ( ( eventType == END_TAG ) && "InstanceActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the minimum Windows Phone version settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseMinimumVersionWindowsPhone( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the version weight.
				score.setWindowsPhoneWeight( Double.parseDouble( value ) );
			}
			else if ( "version".equals( key ) )
			{
				// parse the version value.
				score.setWindowsPhoneVersion( value );
			}
		}
	}

	/**
	 * Skip the next XML tags until a start tag is encountered.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @return The start tag, or <code>null</code> when the root end tag is reached first.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static String skipToStartTag( XmlParser parser ) throws IOException
	{
		// Uses the event returned by next() directly, unlike the other loops which read
		// getEventType() after next().
		for ( int eventType = 0; ; )
		{
			eventType = parser.next();

			if ( eventType == START_TAG )
			{
				return parser.getName();
			}
			else if ( ( eventType == END_TAG ) && "OBNEZA".equals( parser.getName() ) )
			{
				return null;
			}
		}
	}

	/**
	 * Parse the offline instance settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param instanceSettings
	 *            The "InstanceSettings" object to fill.
	 */
	private static void parseOfflineInstanceData( XmlParser parser, InstanceSettings instanceSettings )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "imageFormat".equals( key ) )
			{
				// parse the image format.
				instanceSettings.setDeviceLimit( parseImageFormat( value ) );
			}
			else if ( "responsePattern".equals( key ) )
			{
				// parse the response pattern.
				instanceSettings.setReplaceable( true );
				instanceSettings.setInstanceName( value );
			}
			else if ( "centered".equals( key ) )
			{
				// parse the centered flag.
				instanceSettings.setEnabled( parseBoolean( value ) );
			}
		}
	}

	/**
	 * Parse the password protected settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parsePasswordProtected( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the password weight.
				score.setPasswordWeight( Double.parseDouble( value ) );
			}
		}
	}

	/**
	 * Check if the element has nested content.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @return <code>true</code> if the element has a nested content, <code>false</code> otherwise.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static boolean hasNestedContent( XmlParser parser ) throws IOException
	{
		// Consumes exactly one event. The element has nested content when the next event is for a
		// different tag name; when it is the matching end tag, the element was empty.
		boolean active = false;
		final String name = parser.getName();
		// After this call the parser sits on the first child (or on the end tag), so callers parse
		// that child directly without calling next() again.
		parser.next();

		// A text node between the tags gives a null name, which also counts as nested content
		// here.
		if ( !name.equals( parser.getName() ) )
		{
			active = true;
		}

		return active;
	}

	/**
	 * Parse the online instance activation.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param holder
	 *            The "TextHolder" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOnlineInstanceActivation( XmlParser parser, TextHolder holder ) throws IOException
	{
		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					parseUrlElement( parser, holder.getTexts() );
				}
				else if ( ( eventType == END_TAG ) && "OnlineInstanceActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the platform scoring settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parsePlatformCategory( XmlParser parser, ScoreSettings score ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "threshold".equals( key ) )
			{
				// parse the score threshold.
				score.setRootingThreshold( Double.parseDouble( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "RootingStatus".equals( tag ) )
				{
					// parse the rooting scoring settings.
					parseRootingStatus( parser, score );
				}
				else if ( "MinimumVersionAndroid".equals( tag ) )
				{
					// parse the Android version scoring settings.
					parseMinimumVersionAndroid( parser, score );
				}
				else if ( "MinimumVersionIOS".equals( tag ) )
				{
					// parse the iOS version scoring settings.
					parseMinimumVersionIOS( parser, score );
				}
				else if ( "MinimumVersionBlackBerryNative".equals( tag ) )
				{
					// parse the BlackBerry version scoring settings.
					parseMinimumVersionBlackBerry( parser, score );
				}
				else if ( "MinimumVersionWindowsPhone".equals( tag ) )
				{
					// parse the Windows Phone version scoring settings.
					parseMinimumVersionWindowsPhone( parser, score );
				}
			}
			else if ( ( eventType == END_TAG ) && "PlatformCategory".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the whole configuration XML stream.
	 * 
	 * @param stream
	 *            The XML input stream.
	 * @return The parsed configuration.
	 * @throws ControllerException
	 *             When the XML file can not be parsed.
	 */
	public static Context2 parse( InputStream stream ) throws ControllerException
	{
		final Context2 context = new Context2();

		// Both tables are recreated on each parse so styles from an earlier file never leak into
		// this one.
		textStyles = new Hashtable<String, TextStyle>();
		styleBindings = new Hashtable<String, List<TextStyle>>();

		try
		{
			final XmlParser parser = new XmlParser();
			parser.setInput( stream, "UTF-8" );

			// Leaves the parser positioned on the root element so the loop below starts reading
			// its children.
			parseHeader( parser, context );

			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "RootDetection".equals( tag ) )
					{
						parseRootDetection( parser, context.getRootDetection() );
					}
					else if ( "EULA".equals( tag ) )
					{
						parseEula( parser, context.getEula() );
					}
					else if ( "MultiInstance".equals( tag ) )
					{
						parseMultiInstance( parser, context.getMultiInstance() );
					}
					else if ( "Activations".equals( tag ) )
					{
						parseActivations( parser, context.getActivations() );
					}
					else if ( "Applications".equals( tag ) )
					{
						parseApplications( parser, context.getApplications() );
					}
					else if ( "Notifications".equals( tag ) )
					{
						parseNotifications( parser, context.getNotifications() );
					}
					else if ( "Settings".equals( tag ) )
					{
						parseSettings( parser, context.getSettings() );
					}
					else if ( "General".equals( tag ) )
					{
						parseGeneral( parser, context );
					}
					else if ( "BackwardCompatibility".equals( tag ) )
					{
						parseBackwardCompatibility( parser, context.getBackwardCompatibility() );
					}
				}
				else if ( ( eventType == END_TAG ) && "OBNEZA".equals( parser.getName() ) )
				{
					break;
				}
			}

			// resolve the text style references once all the styles are known.
			applyTextStyles();

			return context;
		}
		catch ( Exception e )
		{
			throw new ControllerException( "Unable to parse the XML file: " + e.getMessage(), e );
		}
	}

	/**
	 * Parse the user scoring settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseUserCategory( XmlParser parser, ScoreSettings score ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "threshold".equals( key ) )
			{
				// parse the score threshold.
				score.setUserThreshold( Double.parseDouble( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "PasswordProtected".equals( tag ) )
				{
					// parse the password protected settings.
					parsePasswordProtected( parser, score );
				}
				else if ( "BiometryProtected".equals( tag ) )
				{
					// parse the biometry protected settings.
					parseBiometryProtected( parser, score );
				}
			}
			else if ( ( eventType == END_TAG ) && "UserCategory".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "OnlineLicenseActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param onlineLicense
	 *            The "OnlineLicenseSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOnlineLicenseActivation( XmlParser parser, ActivationState onlineLicense )
			throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "useRegistrationIdentifier".equals( key ) )
			{
				// parse the registration option.
				onlineLicense.setSessionActive( parseBoolean( value ) );
			}
			else if ( "useAuthorizationCode".equals( key ) )
			{
				// parse the authorization code option.
				onlineLicense.setReviewed( parseBoolean( value ) );
			}
			else if ( "checksumOnAuthorizationCode".equals( key ) )
			{
				// parse the authorization checksum.
				onlineLicense.setConfirmed( parseBoolean( value ) );
			}
			else if ( "inputType".equals( key ) )
			{
				// parse the authorization input type.
				onlineLicense.setAttempts( parseInputType( value ) );
			}
			else if ( "imageFormat".equals( key ) )
			{
				// parse the authorization image format.
				onlineLicense.setMaxAttempts( parseImageFormat( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					parseUrlElement( parser, onlineLicense.getKeyStore() );
				}
				else if ( ( eventType == END_TAG ) && "OnlineLicenseActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "Layout" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param theme
	 *            The "ThemeSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseLayout( XmlParser parser, ThemeSettings theme ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "backgroundResizeMode".equals( key ) )
			{
				// parse the background resize mode.
				theme.setImageScaling( value );
			}
			else if ( "backgroundColorInLogoResizeMode".equals( key ) )
			{
				// parse the background color of the logo resize mode.
				parseColor( value, theme.getForegroundColor() );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "TextLayouts".equals( tag ) )
				{
					// parse the text styles.
					parseTextLayouts( parser, theme );
				}
				else if ( "HeaderColors".equals( tag ) )
				{
					// parse the header colors.
					parseHeaderColors( parser, theme );
				}
				else if ( "SelectedMenuItemBackgroundColor".equals( tag ) )
				{
					// parse the selected menu item background color.
					parseColorWithAlpha( parser, theme.getShadowColor() );
				}
				else if ( "MenuItemBorderColor".equals( tag ) )
				{
					// parse the menu item border color.
					parseColorAttribute( parser, theme.getSecondaryColor() );
				}
				else if ( "ProgressBar".equals( tag ) )
				{
					// parse the progress bar color.
					parseColorAttribute( parser, theme.getTextColor() );
				}
				else if ( "Notification".equals( tag ) )
				{
					// parse the notification layout.
					parseNotificationLayout( parser, theme );
				}
			}
			else if ( ( eventType == END_TAG ) && "Layout".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "LicenseActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param license
	 *            The "MultiDeviceLicenseActivation" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseLicenseActivation( XmlParser parser, MultiDeviceLicenseActivation license )
			throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "useActivationPassword".equals( key ) )
			{
				// parse the activation password required option.
				license.setLocked( parseBoolean( value ) );
			}
			else if ( "checksumOnActivationPassword".equals( key ) )
			{
				// parse the activation password checksum option.
				license.setCompleted( parseBoolean( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "OnlineLicenseActivation".equals( tag ) )
					{
						// parse the online license activation settings.
						license.setPending( true );
						parseOnlineLicenseActivation( parser, license.getOptions() );
					}
					else if ( "OfflineLicenseActivation".equals( tag ) )
					{
						// parse the offline license activation settings.
						license.setPending( false );
						parseOfflineLicenseActivation( parser, license.getRetryPolicy() );
					}
					else if ( "View".equals( tag ) )
					{
						// parse the license activation template.
						parseView( parser, license );
					}
				}
				else if ( ( eventType == END_TAG ) && "LicenseActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the rooting scoring settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param score
	 *            The "ScoreSettings" object to fill.
	 */
	private static void parseRootingStatus( XmlParser parser, ScoreSettings score )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "weight".equals( key ) )
			{
				// parse the score weight.
				score.setRootingWeight( Double.parseDouble( value ) );
			}
		}
	}

	/**
	 * Parse the "OfflineLicenseActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param retryPolicy
	 *            The "RetryPolicy" object to fill.
	 */
	private static void parseOfflineLicenseActivation( XmlParser parser, RetryPolicy retryPolicy )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "imageFormat".equals( key ) )
			{
				// parse the image format.
				retryPolicy.setMaxRetries( parseImageFormat( value ) );
			}
		}
	}

	/**
	 * Add the style bindings from class.
	 * 
	 * @param id
	 *            The text style class.
	 * @param style
	 *            The text style.
	 */
	private static void addStyleBinding( String id, TextStyle style )
	{
		// Keeps one list per class name so one style definition can apply to any number of
		// elements.
		List<TextStyle> binding = null;

		if ( styleBindings.containsKey( id ) )
		{
			binding = styleBindings.get( id );
		}
		else
		{
			binding = new ArrayList<TextStyle>();
			styleBindings.put( id, binding );
		}

		// Duplicates are not filtered; binding the same TextStyle twice just applies the reference
		// twice.
		binding.add( style );
	}

	/**
	 * Parse the "PostActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param response
	 *            The "ResponseConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parsePostActivation( XmlParser parser, ResponseConfig response ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "binding".equals( key ) )
			{
				// parse the activation binding.
				response.setChallengeRequired( parseBoolean( value ) );
			}
			else if ( "cryptoAppIndex".equals( key ) )
			{
				// parse the activation crypto application index.
				response.setRetryCount( Integer.parseInt( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "OnlinePostActivation".equals( tag ) )
					{
						// parse the online post activation settings.
						response.setCompleted( true );
						parseOnlinePostActivation( parser, response.getKeyHolder() );
					}
					else if ( "OfflinePostActivation".equals( tag ) )
					{
						// parse the offline post activation settings.
						response.setCompleted( false );
						parseOfflinePostActivation( parser, response.getResultStore() );
					}
					else if ( "View".equals( tag ) )
					{
						// parse the response template.
						parseView( parser, response );
					}
				}
				else if ( ( eventType == END_TAG ) && "PostActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the offline post activation settings.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param offlinePost
	 *            The "OfflinePostSettings" object to fill.
	 */
	private static void parseOfflinePostActivation( XmlParser parser, ActivationFlags offlinePost )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "displaySerialNumber".equals( key ) )
			{
				// parse the display serial number option.
				offlinePost.setRemembered( parseBoolean( value ) );
			}
			else if ( "responsePattern".equals( key ) )
			{
				// parse the response pattern.
				offlinePost.setBiometric( true );
				offlinePost.setUserIdentifier( value );
			}
			else if ( "hostCodePattern".equals( key ) )
			{
				// parse the host code pattern.
				offlinePost.setConfirmed( true );
				offlinePost.setPassword( value );
			}
			else if ( "centered".equals( key ) )
			{
				// parse the centered flag.
				offlinePost.setActive( parseBoolean( value ) );
			}
		}
	}

	/**
	 * Parse a "color" attribute.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param colorReference
	 *            The color to fill.
	 */
	private static void parseColorAttribute( XmlParser parser, ColorModel colorReference )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "color".equals( key ) )
			{
				// parse the color attribute.
				parseColor( value, colorReference );
			}
		}
	}

	/**
	 * Parse the "HeaderColors" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param theme
	 *            The "ThemeSettings" object to fill.
	 */
	private static void parseHeaderColors( XmlParser parser, ThemeSettings theme )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "titleColor".equals( key ) )
			{
				// parse the header title color.
				parseColor( value, theme.getBackgroundColor() );
			}
			else if ( "backgroundColor".equals( key ) )
			{
				// parse the header background color.
				parseColor( value, theme.getAccentColor() );
			}
			else if ( "backgroundAlpha".equals( key ) )
			{
				// parse the header background alpha.
				theme.getAccentColor().setAlpha( Integer.parseInt( value, 16 ) );
			}
		}
	}

	/**
	 * Parse the "OnlinePostActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param onlinePost
	 *            The "OnlinePostSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOnlinePostActivation( XmlParser parser, KeyHolder onlinePost )
			throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "destroyOnFailure".equals( key ) )
			{
				// parse the destroy on failure option.
				onlinePost.setEnabled( parseBoolean( value ) );
			}
			else if ( "displayMessageOnSuccess".equals( key ) )
			{
				// parse the display message on success option.
				onlinePost.setPaused( parseBoolean( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					parseUrlElement( parser, onlinePost.getKeyStore() );
				}
				else if ( ( eventType == END_TAG ) && "OnlinePostActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the "Notification" layout data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param theme
	 *            The "ThemeSettings" object to fill.
	 */
	private static void parseNotificationLayout( XmlParser parser, ThemeSettings theme )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "image".equals( key ) )
			{
				// parse the notification image.
				theme.setNotificationIcon( value );
			}
		}
	}

	/**
	 * Parse the "ActivationData" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param activationData
	 *            The "ActivationData" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseActivationData( XmlParser parser, StandardActivation activationData ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "useActivationPassword".equals( key ) )
			{
				// parse the activation password required option.
				activationData.setLocked( parseBoolean( value ) );
			}
			else if ( "checksumOnActivationPassword".equals( key ) )
			{
				// parse the activation password checksum option.
				activationData.setCompleted( parseBoolean( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "OnlineActivationData".equals( tag ) )
					{
						// parse the online activation settings.
						activationData.setPending( true );
						parseOnlineActivationData( parser, activationData.getOptions() );
					}
					else if ( "OfflineActivationData".equals( tag ) )
					{
						// parse the offline activation settings.
						activationData.setPending( false );
						parseOfflineActivationData( parser, activationData.getUiSettings() );
					}
					else if ( "View".equals( tag ) )
					{
						// parse the activation data template.
						parseView( parser, activationData );
					}
				}
				else if ( ( eventType == END_TAG ) && "ActivationData".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse a color with its alpha value.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param color
	 *            The "AlphaColor" object to fill.
	 */
	private static void parseColorWithAlpha( XmlParser parser, AlphaColor color )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "color".equals( key ) )
			{
				// parse the color attribute.
				parseColor( value, color );
			}
			else if ( "alpha".equals( key ) )
			{
				// parse the alpha attribute.
				color.setAlpha( Integer.parseInt( value, 16 ) );
			}
		}
	}

	/**
	 * Parse the "OfflineActivationData" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param offline
	 *            The "OfflineActivationSettings" object to fill.
	 */
	private static void parseOfflineActivationData( XmlParser parser, UiSettings offline )
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "displayImageContent".equals( key ) )
			{
				// parse the display image content option.
				offline.setShowHints( parseBoolean( value ) );
			}
			else if ( "useERC".equals( key ) )
			{
				// parse the ERC option.
				offline.setShowProgress( parseBoolean( value ) );
			}
			else if ( "inputType".equals( key ) )
			{
				// parse the input type.
				offline.setAttemptCount( parseInputType( value ) );
			}
			else if ( "imageFormat".equals( key ) )
			{
				// parse the image format.
				offline.setMaxAttempts( parseImageFormat( value ) );
			}
			else if ( "useSerialNumber".equals( key ) )
			{
				// parse the serial number option.
				offline.setEnabled( parseBoolean( value ) );
			}
		}
	}

	/**
	 * Parse the "TextLayouts" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param theme
	 *            The "ThemeSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseTextLayouts( XmlParser parser, ThemeSettings theme ) throws IOException
	{
		String titleClass = null;
		String hintClass = null;
		String buttonClass = null;
		String navigationButtonClass = null;

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "titleClass".equals( key ) )
			{
				titleClass = value;
			}
			else if ( "editTextHintClass".equals( key ) )
			{
				hintClass = value;
			}
			else if ( "buttonClass".equals( key ) )
			{
				buttonClass = value;
			}
			else if ( "iOSNavigationButtonClass".equals( key ) )
			{
				navigationButtonClass = value;
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final TextStyle style = new TextStyle();
				String styleClass = null;

				for ( int i = 0; i < parser.getAttributeCount(); i++ )
				{
					final String key = parser.getAttributeName( i );
					final String value = parser.getAttributeValue( i );

					if ( "class".equals( key ) )
					{
						styleClass = value;
					}
					else if ( "font".equals( key ) )
					{
						style.setFont( value );
					}
					else if ( "size".equals( key ) )
					{
						style.setSize( Integer.parseInt( value ) );
					}
					else if ( "bold".equals( key ) )
					{
						style.setBold( parseBoolean( value ) );
					}
					else if ( "italic".equals( key ) )
					{
						style.setItalic( parseBoolean( value ) );
					}
					else if ( "underline".equals( key ) )
					{
						style.setUnderline( parseBoolean( value ) );
					}
					else if ( "align".equals( key ) )
					{
						// left: 4, right: 8, otherwise 1.
						if ( "left".equals( value ) )
						{
							style.setAlign( 4 );
						}
						else if ( "right".equals( value ) )
						{
							style.setAlign( 8 );
						}
						else
						{
							style.setAlign( 1 );
						}
					}
					else if ( "color".equals( key ) )
					{
						parseColor( value, style.getColor() );
					}
				}

				// A style element without a "class" attribute puts a null key, which Hashtable
				// rejects with a NullPointerException; a repeated class name replaces the earlier
				// style.
				textStyles.put( styleClass, style );
			}
			else if ( ( eventType == END_TAG ) && "TextLayouts".equals( parser.getName() ) )
			{
				break;
			}
		}

		// Theme styles are looked up after the loop because the class attributes on TextLayouts
		// are read before the child styles are defined.
		if ( titleClass != null )
		{
			// Gives null when the class is not defined among the child styles.
			theme.setLogoImage( textStyles.get( titleClass ) );
		}

		if ( hintClass != null )
		{
			theme.setHeaderImage( textStyles.get( hintClass ) );
		}

		if ( buttonClass != null )
		{
			theme.setBackgroundImage( textStyles.get( buttonClass ) );
		}

		if ( navigationButtonClass != null )
		{
			theme.setButtonImage( textStyles.get( navigationButtonClass ) );
		}
	}

	/**
	 * Parse the "OnlineActivationData" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param online
	 *            The "OnlineActivationSettings" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOnlineActivationData( XmlParser parser, ActivationOptions online )
			throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "advanced".equals( key ) )
			{
				// parse the advanced activation option.
				online.setEnabled( parseBoolean( value ) );
			}
			else if ( "useRegistrationIdentifier".equals( key ) )
			{
				// parse the registration option.
				online.setFingerprintEnabled( parseBoolean( value ) );
			}
			else if ( "useAuthorizationCode".equals( key ) )
			{
				// parse the authorization code option.
				online.setFaceEnabled( parseBoolean( value ) );
			}
			else if ( "checksumOnAuthorizationCode".equals( key ) )
			{
				// parse the authorization checksum.
				online.setBiometricEnabled( parseBoolean( value ) );
			}
			else if ( "inputType".equals( key ) )
			{
				// parse the input type.
				online.setAttempts( parseInputType( value ) );
			}
			else if ( "imageFormat".equals( key ) )
			{
				// parse the image format.
				online.setMaxAttempts( parseImageFormat( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( ( eventType == START_TAG ) && "URL".equals( parser.getName() ) )
				{
					// store the "URL"
					parseUrlElement( parser, online.getTexts() );
				}
				else if ( ( eventType == END_TAG ) && "OnlineActivationData".equals( parser.getName() ) )
				{
					break;
				}
			}
		}
	}

	/**
	 * Parse the header of the configuration: skip to the root element and read its attributes.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param context
	 *            The "Context2" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseHeader( XmlParser parser, Context2 context ) throws IOException
	{
		// The first start tag reached is the root element, whose attributes are read as the header.
		skipToStartTag( parser );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "locale".equals( key ) )
			{
				context.setLocale( value );
			}
			else if ( "name".equals( key ) )
			{
				context.setName( value );
			}
			else if ( "icon".equals( key ) )
			{
				context.setIcon( value );
			}
		}
	}

	/**
	 * Parse the "Activations" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param activations
	 *            The "Activations" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseActivations( XmlParser parser, ActivationProfile activations ) throws IOException
	{
		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "staticVector".equals( key ) )
			{
				activations.setTitle( value );
			}
			else if ( "staticVectorLegacy".equals( key ) )
			{
				activations.setSubtitle( value );
			}
			else if ( "splitPasswordInput".equals( key ) )
			{
				activations.setLoading( parseBoolean( value ) );
			}
			else if ( "useUserIdentifier".equals( key ) )
			{
				activations.setReady( parseBoolean( value ) );
			}
			else if ( "replaceInstance".equals( key ) )
			{
				activations.setExpired( parseBoolean( value ) );
			}
			else if ( "activationIdForSecureChannelAction".equals( key ) )
			{
				activations.setMessage( value );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "View".equals( tag ) )
				{
					// parse the activations view.
					parseView( parser, activations );
				}
				else if ( "ActivationsList".equals( tag ) )
				{
					// parse the activation items.
					parseActivationsList( parser, activations );
				}
			}
			else if ( ( eventType == END_TAG ) && "Activations".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse an input data field ("InputDTF1" to "InputDTF8").
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param action
	 *            The "ActionScreen" object to fill.
	 * @param index
	 *            The 1-based data field index.
	 */
	private static void parseInputDataField( XmlParser parser, ActionScreen action, int index )
	{
		// The index is 1-based, so "InputDTF1" maps to slot 0; the data fields array must have at
		// least 8 entries for "InputDTF8".
		final DataFieldConfig field = action.getDataFields()[ index - 1 ];

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "inputType".equals( key ) )
			{
				field.setValue( parseInputType( value ) );
				// Records that the input type came from the file and was not left at its default.
				field.setEnabled( true );
			}
			else if ( "minLength".equals( key ) )
			{
				field.setMinLength( Integer.parseInt( value ) );
			}
			else if ( "maxLength".equals( key ) )
			{
				field.setMaxLength( Integer.parseInt( value ) );
			}
			else if ( "runtimeData".equals( key ) )
			{
				// "version" maps to 0, "rootingStatus" to 1, "serialNumberSuffix" to 2, anything
				// else to 3.
				field.setPosition( "version".equals( value ) ? 0
						: "rootingStatus".equals( value ) ? 1
						: "serialNumberSuffix".equals( value ) ? 2 : 3 );
			}
		}
	}

	/**
	 * Parse the "ActivationsList" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param activations
	 *            The "Activations" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseActivationsList( XmlParser parser, ActivationProfile activations ) throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "MultiDeviceActivation".equals( tag ) )
				{
					parseMultiDeviceActivation( parser, activations );
				}
				else if ( "StandardActivation".equals( tag ) )
				{
					parseStandardActivation( parser, activations );
				}
				else if ( "OnlineHelp".equals( tag ) )
				{
					parseOnlineHelp( parser, activations );
				}
				else if ( "TextSeparator".equals( tag ) )
				{
					final TextSeparator separator = new TextSeparator();
					parseTextSeparator( parser, separator );
					activations.getItems().add( separator );
				}
				else if ( "OfflineHelp".equals( tag ) )
				{
					final ServiceEntry help = new ServiceEntry();
					parseOfflineHelp( parser, help );
					activations.getItems().add( help );
				}
			}
			else if ( ( eventType == END_TAG ) && "ActivationsList".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the attributes of a menu item.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param menuItem
	 *            The "MenuItemStyle" object to fill.
	 */
	private static void parseMenuItemAttributes( XmlParser parser, MenuItemStyle menuItem )
	{
		String style = null;

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "value".equals( key ) )
			{
				menuItem.setValue( value );
			}
			else if ( "icon".equals( key ) )
			{
				menuItem.setIcon( value );
			}
			else if ( "class".equals( key ) )
			{
				style = value;
			}
		}

		if ( style != null )
		{
			addStyleBinding( style, menuItem.getStyle() );
		}
	}

	/**
	 * Parse the "MultiDeviceActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param activations
	 *            The "Activations" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseMultiDeviceActivation( XmlParser parser, ActivationProfile activations ) throws IOException
	{
		final MultiDeviceActivation activation = new MultiDeviceActivation();

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				activation.setIdentifier( value );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "MenuItem".equals( tag ) )
					{
						parseMenuItemAttributes( parser, activation.getMenuItemStyle() );
					}
					else if ( "LicenseActivation".equals( tag ) )
					{
						// The parent is set before parsing so the part belongs to the activations
						// list even if the element is empty.
						activation.getLicenseActivation().setParent( activations );
						parseLicenseActivation( parser, activation.getLicenseActivation() );
					}
					else if ( "InstanceActivation".equals( tag ) )
					{
						activation.getInstanceActivation().setParent( activations );
						parseInstanceActivation( parser, activation.getInstanceActivation() );
					}
					else if ( "ExtraActivationData".equals( tag ) )
					{
						activation.getExtraData().setParent( activations );
						parseExtraActivationData( parser, activation.getExtraData() );
					}
					else if ( "PostActivation".equals( tag ) )
					{
						// The post activation is turned on only when the element is present.
						activation.setEnabled( true );
						activation.getProfile().setParent( activations );
						parsePostActivation( parser, activation.getProfile() );
					}
				}
				else if ( ( eventType == END_TAG ) && "MultiDeviceActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}

		activations.getItems().add( activation );
	}

	/**
	 * Parse the "OnlineHelp" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param activations
	 *            The "Activations" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseOnlineHelp( XmlParser parser, ActivationProfile activations ) throws IOException
	{
		final OnlineHelpItem help = new OnlineHelpItem();

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "MenuItem".equals( tag ) )
					{
						parseMenuItemAttributes( parser, help.getMenuItemStyle() );
					}
					else if ( "URL".equals( tag ) )
					{
						parseUrlElement( parser, help.getServerRequest() );
					}
				}
				else if ( ( eventType == END_TAG ) && "OnlineHelp".equals( parser.getName() ) )
				{
					break;
				}
			}
		}

		activations.getItems().add( help );
	}

	/**
	 * Parse the "NotificationRegistration" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param notifications
	 *            The "NotificationsConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseNotificationRegistration( XmlParser parser, NotificationsConfig notifications )
			throws IOException
	{
		// Like parseTransactionRejection, this relies on the URL start tag coming right after the
		// registration tag.
		parser.next();

		parseUrlElement( parser, notifications.getRegistrationRequest() );
	}

	/**
	 * Parse the "StandardActivation" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param activations
	 *            The "Activations" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseStandardActivation( XmlParser parser, ActivationProfile activations ) throws IOException
	{
		final ActivityContext activation = new ActivityContext();

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				activation.setIdentifier( value );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "MenuItem".equals( tag ) )
					{
						parseMenuItemAttributes( parser, activation.getMenuItemStyle() );
					}
					else if ( "ActivationData".equals( tag ) )
					{
						activation.getParameters().setParent( activations );
						parseActivationData( parser, activation.getParameters() );
					}
					else if ( "ExtraActivationData".equals( tag ) )
					{
						activation.getExtraData().setParent( activations );
						parseExtraActivationData( parser, activation.getExtraData() );
					}
					else if ( "PostActivation".equals( tag ) )
					{
						activation.getProfile().setParent( activations );
						activation.setEnabled( true );
						parsePostActivation( parser, activation.getProfile() );
					}
				}
				else if ( ( eventType == END_TAG ) && "StandardActivation".equals( parser.getName() ) )
				{
					break;
				}
			}
		}

		activations.getItems().add( activation );
	}

	/**
	 * Parse the "Notifications" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param notifications
	 *            The "NotificationsConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseNotifications( XmlParser parser, NotificationsConfig notifications ) throws IOException
	{
		// The presence of the Notifications element turns notifications on; openAtStartup defaults
		// to whatever the object already held.
		notifications.setEnabled( true );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "openAtStartup".equals( key ) )
			{
				notifications.setOpenAtStartup( parseBoolean( value ) );
			}
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "View".equals( tag ) )
				{
					parseView( parser, notifications );
				}
				else if ( "NotificationRegistration".equals( tag ) )
				{
					parseNotificationRegistration( parser, notifications );
				}
				else if ( "NotificationsList".equals( tag ) )
				{
					parseNotificationsList( parser, notifications );
				}
			}
			else if ( ( eventType == END_TAG ) && "Notifications".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "Applications" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param applications
	 *            The "ApplicationListScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseApplications( XmlParser parser, ApplicationListScreen applications ) throws IOException
	{
		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "View".equals( tag ) )
				{
					parseView( parser, applications );
				}
				else if ( "ActionsList".equals( tag ) )
				{
					parseActionsList( parser, applications );
				}
			}
			else if ( ( eventType == END_TAG ) && "Applications".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "NotificationsList" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param notifications
	 *            The "NotificationsConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseNotificationsList( XmlParser parser, NotificationsConfig notifications )
			throws IOException
	{
		// Looks up "title" without a namespace; a missing attribute leaves the current title
		// unchanged.
		final String title = parser.getAttributeValue( null, "title" );

		if ( title != null )
		{
			notifications.setViewTitle( title );
		}

		for ( int eventType = 0; ; )
		{
			parser.next();
			eventType = parser.getEventType();

			if ( eventType == START_TAG )
			{
				final String tag = parser.getName();

				if ( "TransactionDataSigningAction".equals( tag ) )
				{
					parseNotificationTransactionAction( parser, notifications );
				}

				// A plain if, not else-if; a tag can only match one name so the result is the same
				// as a chain.
				if ( "SecureChannelAction".equals( tag ) )
				{
					parseNotificationSecureChannelAction( parser, notifications );
				}
			}
			else if ( ( eventType == END_TAG ) && "NotificationsList".equals( parser.getName() ) )
			{
				break;
			}
		}
	}

	/**
	 * Parse the "Action" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param actionList
	 *            The "ApplicationListScreen" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseAction( XmlParser parser, ApplicationListScreen actionList ) throws IOException
	{
		final ActionScreen action = new ActionScreen();

		action.setParent( actionList );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				action.setResultText( value );
			}
			else if ( "cryptoAppIndex".equals( key ) )
			{
				// Records that the index was set in the file, so a parsed value of 0 can be told
				// apart from an unset one.
				action.setReady( true );
				action.setSelectedIndex( Integer.parseInt( value ) );
			}
			else if ( "generateResponseWithScore".equals( key ) )
			{
				action.setVisible( parseBoolean( value ) );
			}
			else if ( "actionTrigger".equals( key ) )
			{
				action.setRetryCount( parseActionTrigger( value ) );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "InputData".equals( tag ) )
					{
						parseActionInputData( parser, action );
					}
					else if ( "OutputData".equals( tag ) )
					{
						parseOutputData( parser, action.getSettings() );
					}
					else if ( "View".equals( tag ) )
					{
						parseView( parser, action );
					}
				}
				else if ( ( eventType == END_TAG ) && "Action".equals( parser.getName() ) )
				{
					break;
				}
			}
		}

		actionList.getItems().add( action );
	}

	/**
	 * Parse a "SecureChannelAction" of the notifications list.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param notifications
	 *            The "NotificationsConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseNotificationSecureChannelAction( XmlParser parser, NotificationsConfig notifications )
			throws IOException
	{
		final SecureTransactionScreen action = new SecureTransactionScreen();

		action.setParent( notifications );

		for ( int i = 0; i < parser.getAttributeCount(); i++ )
		{
			final String key = parser.getAttributeName( i );
			final String value = parser.getAttributeValue( i );

			if ( "id".equals( key ) )
			{
				action.setLastError( value );
			}
			else if ( "name".equals( key ) )
			{
				action.setSerialTemplate( value );
			}
		}

		if ( !parser.isEmptyElement() )
		{
			for ( int eventType = 0; ; )
			{
				parser.next();
				eventType = parser.getEventType();

				if ( eventType == START_TAG )
				{
					final String tag = parser.getName();

					if ( "View".equals( tag ) )
					{
						parseView( parser, action );
					}
					else if ( "SecureChannelValidation".equals( tag ) )
					{
						parseSecureChannelValidation( parser, action );
					}
					else if ( "SecureChannelDetails".equals( tag ) )
					{
						parseSecureChannelDetails( parser, action );
					}
					else if ( "SecureChannelRejection".equals( tag ) )
					{
						parseSecureChannelRejection( parser, action );
					}
				}
				else if ( ( eventType == END_TAG ) && "SecureChannelAction".equals( parser.getName() ) )
				{
					break;
				}
			}
		}

		notifications.getItems().add( action );
	}

	/**
	 * Parse the "MultiInstance" data.
	 * 
	 * @param parser
	 *            The XML parser.
	 * @param multiInstance
	 *            The "MultiInstanceConfig" object to fill.
	 * @throws IOException
	 *             The serialization error.
	 */
	private static void parseMultiInstance( XmlParser parser, MultiInstanceConfig multiInstance ) throws IOException
	{
		parseToggleTemplate( parser, multiInstance );
	}
}
