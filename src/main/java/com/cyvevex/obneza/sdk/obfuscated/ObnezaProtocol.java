/*
 * Carries a device application through activation, first session setup, response generation,
 * verification and creation of outgoing activation data. processActivation decodes an activation
 * payload, unwraps a master key and checks its 3-byte MAC. It then rewraps the master key under a
 * PIN-derived key and, after computing a display code, leaves the application at status 4.
 * processChallenge requires status 4, checks a code carried in the message, unwraps the session
 * key and an optional extension key, and returns the application at status 1. verifySession and
 * processChallenge share prepareSession, which loads the stored application through loadSession,
 * verifies the message's check value and decrypts its payload in place. Every public method
 * converts failures into a response code: ObnezaException codes as they are, and any other
 * exception as -4999.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import app.response.NamedPayloadResponse;
import app.response.NamedResponse;
import app.response.PairedResponse;
import app.response.PayloadResponse;
import app.response.SecurePayloadResponse;
import app.response.StringResponse;
import cipher.CipherContext;
import com.cyvevex.obneza.sdk.models.ObnezaException;
import crypto.OperationResult;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;
import obneza.codec.ProtocolConstants;
import org.bouncycastle.util.Arrays;

/**
 * Activation and message processing operations for a OBNEZA application.
 */
public final class ObnezaProtocol {

    // Parts of the built-in wrapping key used when no white-box key is configured
    private static final byte[] keyPart1 = {0x00, 0x00, 0x00, 0x00};
    private static final byte[] keyPart2 = {0x00, 0x00, 0x00, 0x00};
    private static final byte[] keyPart3 = {0x00, 0x00, 0x00, 0x00};
    private static final byte[] keyPart4 = {0x00, 0x00, 0x00, 0x00};

    /**
     * Verifies prerequisites and maps all error codes.
     */
    public static NamedPayloadResponse processActivation(ActivationData message, String activationCode, String pin, byte keyBlock, long timeSinceLoad) {
        // The checks below run before any key material is touched, so a bad message type (-4070)
        // or keyBlock (-4072) fails without decoding the payload.
        NamedPayloadResponse result;
        try {
            if (message == null) {
                throw new ObnezaException(-4067);
            }
            // Make sure the received data is of activation type
            if (message.messageType != 0) {
                throw new ObnezaException(-4070);
            }
            // Only 0, 1 and 2 are accepted; detectPlatform later treats 2 differently from the
            // other two.
            if (keyBlock < 0 || keyBlock > 2) {
                throw new ObnezaException(-4072);
            }
            ActivationParser.SessionKeys sessionKeys = new ActivationParser.SessionKeys();
            byte[] data = StringUtils.hexToBytes(message.payload);
            // The fixed part of the payload ends at offset 39 (format byte at 0, iv at 17 to 32,
            // mac at 36 to 38), so shorter data is rejected and reported as -4999; the bytes in
            // between are not read here.
            if (data == null || data.length < 39) {
                throw new IllegalArgumentException();
            }
            // the first byte tells which key follows the fixed part of the payload
            byte keyExportFormat = data[0];
            System.arraycopy(data, 17, sessionKeys.iv, 0, sessionKeys.iv.length);
            System.arraycopy(data, 36, sessionKeys.mac, 0, sessionKeys.mac.length);
            // A format byte other than 1 or 2 leaves both keys null. For example, a 50-byte
            // payload with format 1 yields an 11-byte primaryKey and a null secondaryKey.
            if (keyExportFormat == 1) {
                sessionKeys.primaryKey = new byte[data.length - 39];
                System.arraycopy(data, 39, sessionKeys.primaryKey, 0, sessionKeys.primaryKey.length);
            } else if (keyExportFormat == 2) {
                sessionKeys.secondaryKey = new byte[data.length - 39];
                System.arraycopy(data, 39, sessionKeys.secondaryKey, 0, sessionKeys.secondaryKey.length);
            }
            byte[] initializationVector = sessionKeys.iv;
            byte[] macValue = sessionKeys.mac;
            byte[] plainDeviceKey = sessionKeys.primaryKey;
            byte[] encryptedMasterKey = sessionKeys.secondaryKey;

            boolean hasPlainDeviceKey = plainDeviceKey != null;
            // Validate the provided plain DEVICE_KEY and its credentials.
            if (activationCode == null && !hasPlainDeviceKey) {
                throw new ObnezaException(-4001);
            } else if (activationCode != null && hasPlainDeviceKey) {
                byte[] extractedDeviceKey = plainDeviceKey;
                if (!activationCode.equals(StringUtils.bytesToHex(extractedDeviceKey))) {
                    throw new ObnezaException(-4073);
                }
            }

            byte[] deviceKey;
            // A key carried in the payload takes precedence; only without one is the activation
            // code hex-decoded and used as the device key.
            if (plainDeviceKey != null) {
                deviceKey = plainDeviceKey;
            } else {
                deviceKey = StringUtils.hexToBytes(activationCode);
            }

            // encryptedMasterKey is non-null only when the format byte was 2.
            KeyDerivation.applyTemplate(deviceKey, encryptedMasterKey);
            String applicationId = message.serialNumber;
            DeviceApplication applicationData = ResponseCalculator.createSession(deviceKey, null, applicationId);
            DeviceSettings deviceSettings = applicationData.settings;
            // The same multiDevice flag is what loadSession later checks to decide whether the
            // application is activated; when it is false, activation stops here with -4075.
            if (!deviceSettings.multiDevice) {
                throw new ObnezaException(-4075);
            } else {
                applicationData.keys.activated = true;
            }
            byte[] masterKeyBytes = deviceSettings.keyBytes;
            byte[] symmetricKey;
            // legacyMode selects how the symmetric key is derived from keyBytes: either through
            // the table-driven transform in deriveKey, or by encrypting under the 16-byte key
            // assembled from the four 4-byte parts, which is wiped straight after use.
            if (deviceSettings.legacyMode) {
                symmetricKey = deriveKey(masterKeyBytes);
            } else {
                byte[] cryptoKey = new byte[16];
                System.arraycopy(keyPart1, 0, cryptoKey, 0, 4);
                System.arraycopy(keyPart2, 0, cryptoKey, 4, 4);
                System.arraycopy(keyPart3, 0, cryptoKey, 8, 4);
                System.arraycopy(keyPart4, 0, cryptoKey, 12, 4);
                symmetricKey = KeyDerivation.runCipherNoIv(true, cryptoKey, masterKeyBytes, (byte) 1);
                StringUtils.wipe(cryptoKey);
            }
            // getBytes uses the platform default charset. The MAC of the serial number under the
            // symmetric key becomes the key that unwraps the master key from the iv bytes.
            byte[] hmacKey = deviceSettings.serialNumber.getBytes();
            byte[] applicationSpecificKey = KeyDerivation.computeMac(symmetricKey, hmacKey);
            StringUtils.wipe(symmetricKey);

            // decrypt master key with data provided in activation message
            applicationData.keys.masterKey = KeyDerivation.runCipherNoIv(false, applicationSpecificKey, initializationVector, (byte) 1);

            // cleanup encryption key used for decrypting the master key
            StringUtils.wipe(applicationSpecificKey);

            // Verify the owner of the Master key by calculating the MAC on the MASTER_KEY
            final int MAC_SIZE = 16;
            // paddedKey is a fresh, all-zero 16-byte block. encryptBlock is run with the master
            // key over it, and only the first three bytes of the result are compared with the mac
            // taken from payload offset 36; a mismatch gives -4074.
            byte[] paddedKey = new byte[MAC_SIZE];
            byte[] paddedKey8 = StringUtils.encryptBlock((byte) 0x03, (byte) 1, applicationData.keys.masterKey, null, paddedKey).getData();
            byte[] macExpected = new byte[3];
            System.arraycopy(paddedKey8, 0, macExpected, 0, 3);
            if (!Arrays.areEqual(macExpected, macValue)) {
                throw new ObnezaException(-4074);
            }

            // Derive key from PIN, an encryption key is used at this point instead of the PIN.
            byte[] pinDerivedKey = KeyDerivation.encryptWithMasterKey(applicationData, pin);

            // Wrapping the master key in a key derived from the PIN code
            byte[] masterKeyClone = applicationData.keys.masterKey;
            // masterKeyClone is the same array as keys.masterKey, not a copy, so the wipe on the
            // next line also clears keys.masterKey before the data is serialized; only the
            // PIN-wrapped form is kept.
            applicationData.keys.encryptedMasterKey = KeyDerivation.runCipherNoIv(true, pinDerivedKey, masterKeyClone, (byte) 0x02);
            StringUtils.wipe(masterKeyClone);

            // Status 1 is serialized first. The data that computeDisplayCode returns is then
            // parsed with the device key and raised to status 4, the value processChallenge
            // requires.
            applicationData.keys.platform = detectPlatform(keyBlock);
            applicationData.keys.status = 1;

            byte[] returnObject = MessageCodec.serialize(applicationData);
            NamedResponse genCodeResponse = ObnezaCalculator.computeDisplayCode(deviceKey, returnObject, timeSinceLoad,
                    100, null, 0, pinDerivedKey, true, message.nonce, pin);
            // pinDerivedKey is needed by computeDisplayCode, so it can only be wiped after that
            // call.
            StringUtils.wipe(pinDerivedKey);
            // throw the exception in case of a failure in the Calculation
            if (genCodeResponse.getReturnCode() != 0)
                throw new ObnezaException(genCodeResponse.getReturnCode());

            String responseCode = genCodeResponse.getName();

            applicationData = MessageCodec.parseWithKey(deviceKey, genCodeResponse.getDecryptedData());
            applicationData.keys.status = 4;

            // serialize the updated application data
            returnObject = MessageCodec.serialize(applicationData);
            // The success response carries the final status, the device key, the serialized
            // application and the display code name.
            result = new NamedPayloadResponse(0, applicationData.keys.status, deviceKey, returnObject, responseCode);

            // clear the sensitive data of LocalData
            applicationData.clear();

        } catch (ObnezaException e) {
            // Error codes thrown at any earlier step are returned as they are; other exceptions,
            // such as a short payload or a bad hex string, become -4999.
            result = new NamedPayloadResponse(e.getErrorCode());
        }
        catch (Exception ex) {
            result = new NamedPayloadResponse(-4999, ex);
        }

        return result;
    }

    /**
     * Checks run in this order: the message must be present (-4067) and the PIN non-empty (-4064);
     * then the stored data is parsed, and the application must be activated (-4075) with a serial
     * number equal to the message's (-4076).
     */
    private static DeviceApplication loadSession(byte[] staticVector, byte[] dynamicVector, ActivationData message, String pin) throws ObnezaException {
        if (message == null)
            throw new ObnezaException(-4067);
        if (StringUtils.isNullOrEmpty(pin))
            throw new ObnezaException(-4064);

        DeviceApplication localData = MessageCodec.parseWithKey(staticVector, dynamicVector);

        DeviceSettings deviceData = localData.settings;
        // Make sure the OBNEZA is activated
        if (!deviceData.multiDevice)
            throw new ObnezaException(-4075);
        // Make sure that the serial number in the message matches the one of the OBNEZA
        if (!deviceData.serialNumber.equals(message.serialNumber))
            throw new ObnezaException(-4076);

        return localData;
    }

    public static SecurePayloadResponse processChallenge(byte[] staticVector, byte[] dynamicVector, ActivationData message, byte[] challenge,
            int offset, byte[] input, boolean isChallengeSchema1, String pin) {
        // These locals are declared outside the try so that the wipes after the catch blocks reach
        // them on both success and failure.
        SecurePayloadResponse retVal;
        DeviceApplication localData = null;
        byte[] otp = null;
        byte[] decryptedMasterKey = null;
        byte[] symmetricKey = null;

        try {
            SecureMessageCodec.checkArguments(challenge, offset);
            // A null message passes this check but then fails in loadSession with -4067; otherwise
            // only message type 1 is accepted.
            if (!(message == null || message.messageType == 1)) {
                throw new ObnezaException(-4070);
            }
            // Retrieve the values needed for key-derivation from the previously stored application data
            localData = prepareSession(staticVector, dynamicVector, message, pin, false);

            // Only an application left at status 4 by processActivation may take a challenge; any
            // other status gives -4031.
            if (localData.keys.status != 4) {
                throw new ObnezaException(-4031);
            }

            ActivationParser.ResponseHeader response = new ActivationParser.ResponseHeader();
            byte[] messageData = StringUtils.hexToBytes(message.payload);
            // 22 bytes cover the first byte, header, version and 16-byte payload; a zero first
            // byte also needs mode and trailer, ending at 39. For example, 22 bytes starting with
            // 1 pass, leaving hasExtension false and mode 0.
            if (messageData == null || messageData.length < 22 || (messageData[0] == 0 && messageData.length < 39)) {
                throw new IllegalArgumentException();
            }
            byte b = messageData[0];
            System.arraycopy(messageData, 1, response.header, 0, response.header.length);
            response.version = messageData[5];
            System.arraycopy(messageData, 6, response.payload, 0, response.payload.length);
            // a zero first byte means the extension part follows
            if (b == 0) {
                response.hasExtension = true;
                response.mode = messageData[22];
                System.arraycopy(messageData, 23, response.trailer, 0, response.trailer.length);
            }

            // compare the code in the message with the code computed locally
            otp = ObnezaUtils.deriveCode(localData, localData.statusEntry, pin, false);
            if (!Arrays.areEqual(otp, response.header)) {
                throw new ObnezaException(-4077);
            }

            // Despite its name, this is the PIN-derived key; it unwraps the stored
            // encryptedMasterKey with mode 0x02, the same mode processActivation used to wrap it.
            decryptedMasterKey = KeyDerivation.encryptWithMasterKey(localData, pin);

            // store the decrypted master key
            localData.keys.masterKey = KeyDerivation.runCipherNoIv(false, decryptedMasterKey, localData.keys.encryptedMasterKey, (byte) 0x02);

            // computeKey supplies the key that wraps the new session key; a non-zero return code
            // is rethrown as is.
            SecureMessageCodec.ProcessResult result = ResponseCalculator.computeKey(localData, challenge, offset, input, isChallengeSchema1, pin);

            if (result.getReturnCode() != 0)
                throw new ObnezaException(result.getReturnCode());

            symmetricKey = result.data;

            // The 16-byte session key is unwrapped from the response payload under the master key,
            // and only its re-wrapped form under symmetricKey is meant for storage.
            localData.keys.sessionKey = KeyDerivation.runCipherNoIv(false, localData.keys.masterKey, response.payload, (byte) 0x01);
            localData.keys.encryptedSessionKey = KeyDerivation.runCipherNoIv(true, symmetricKey, localData.keys.sessionKey, (byte) 0x02);

            // The assignment both records whether the message had an extension and selects the
            // branch that unwraps and stores the extension key.
            if ((localData.keys.extensionEnabled = response.hasExtension)) {
                localData.keys.extensionKey = KeyDerivation.runCipherNoIv(false, localData.keys.masterKey, response.trailer, (byte) 0x01);
                // Wrapped under the key as derived from now on: computeKey has just made the
                // device code part of the derivation, as it stays when the key is unwrapped.
                localData.keys.encryptedExtensionKey = KeyDerivation.runCipherNoIv(true, KeyDerivation.encryptWithMasterKey(localData, pin), localData.keys.extensionKey, (byte) 0x02);
            }

            // The application returns to status 1. With no extension, mode stays at its default 0.
            // verified is true only when a non-empty challenge was supplied.
            localData.keys.status = 1;
            localData.keys.keyVersion = response.version;
            localData.keys.extensionMode = response.mode;
            localData.keys.sequence = localData.settings.exponent;
            localData.keys.verified = !StringUtils.isEmpty(challenge);

            byte[] serializedData = MessageCodec.serialize(localData);

            retVal = new SecurePayloadResponse(0, localData.keys.status, serializedData, 0);
            // The returned payload is the caller's staticVector array itself.
            retVal.setPayload(staticVector);
        }
        catch (ObnezaException e) {
            retVal = new SecurePayloadResponse(e.getErrorCode());
        }
        catch (Exception ex) {
            retVal = new SecurePayloadResponse(-4999, ex);
        }
        // These wipes run after both the success and the error paths, so key material from a
        // failed call is cleared too.
        StringUtils.wipe(otp);
        StringUtils.wipe(decryptedMasterKey);
        StringUtils.wipe(symmetricKey);

        if (localData != null)
            // clear the sensitive data of LocalData
            localData.clear();

        return retVal;
    }

    public static PairedResponse generateResponse(byte[] staticVector, byte[] dynamicVector, ActivationData message, byte[] challenge,
            int offset, byte[] input, boolean isChallengeSchema1, long timeSinceLoad, int responseLength, String pin, byte pinEntryMode, boolean includeAuthHeader) {
        PairedResponse retVal;
        try {
            SecureMessageCodec.checkArguments(challenge, offset);
            // The returned application is discarded; the call is made only for its checks, which
            // also guarantee that message is non-null before messageType is read.
            loadSession(staticVector, dynamicVector, message, pin);

            // Only message types 3 and 1 are accepted; a protectionMode of 0 is then refused with
            // -4085.
            if (!(message.messageType == 3 || message.messageType == 1)) {
                throw new ObnezaException(-4070);
            }

            if (message.protectionMode == 0) {
                throw new ObnezaException(-4085);
            }

            // A non-zero decrypt code is thrown as a plain Exception, so it reaches the caller as
            // -4999 rather than as its own code.
            OperationResult decryptedKey = StringUtils.decrypt((byte) 3, StringUtils.hexToBytes(message.signature));

            if (decryptedKey.getCode() != 0)
                throw new Exception(String.valueOf(decryptedKey.getCode()));

            byte[] decryptedPlainKey = decryptedKey.getData();
            String decryptedSharedKeyBlock[] = new String[4];
            byte decryptedSharedKey[] = new byte[8];

            // Splits the first 32 decrypted bytes into four 8-byte hex blocks; i << 3 is i * 8, so
            // block 2 comes from bytes 16 to 23. Fewer than 32 bytes makes arraycopy throw, which
            // gives -4999.
            for (int i = 0; i < 4; i++) {
                System.arraycopy(decryptedPlainKey, i << 3, decryptedSharedKey, 0, 8);
                decryptedSharedKeyBlock[i] = StringUtils.bytesToHex(decryptedSharedKey);
            }
            retVal = ObnezaCalculator.generateOtp(staticVector, dynamicVector, timeSinceLoad, responseLength, challenge, offset, input,
                    isChallengeSchema1, null, false, decryptedSharedKeyBlock, true, pin, null, false, pinEntryMode, includeAuthHeader);
        }
        catch (ObnezaException e) {
            retVal = new PairedResponse(e.getErrorCode());
        }
        catch (Exception ex) {
            retVal = new PairedResponse(-4999, ex);
        }
        return retVal;
    }

    public static StringResponse verifySession(byte[] staticVector, byte[] dynamicVector, ActivationData message, String pin) {
        StringResponse retVal;
        try {
            // Types 0 and 1 belong to processActivation and processChallenge. A null message
            // passes here but fails in loadSession with -4067.
            if (message != null && (message.messageType == 0 || message.messageType == 1)) {
                throw new ObnezaException(-4070);
            }

            // Passing true makes prepareSession require extensionEnabled (-4079) and use the
            // verify key and labels.
            DeviceApplication localData = prepareSession(staticVector, dynamicVector, message, pin, true);

            if (!localData.isValid()) {
                throw new ObnezaException(-4031);
            }

            // The returned payload has already been decrypted in place by prepareSession.
            retVal = new StringResponse(0, message.payload);
            localData.clear();
        }
        catch (ObnezaException e) {
            retVal = new StringResponse(e.getErrorCode());
        }
        catch (Exception ex) {
            retVal = new StringResponse(-4999, ex);
        }
        return retVal;
    }

    public static PayloadResponse createActivationData(byte[] staticVector, byte[] dynamicVector, String registrationCode, byte mode, String pin) {
        PayloadResponse retVal;

        // Checks run in this order: PIN (-4064), mode 0 or 1 (-4085), non-empty code (-4082), hex
        // only (-4084), then an even length of at most 1024 characters, that is 512 bytes (-4083).
        try {
            // check input parameters
            if (StringUtils.isNullOrEmpty(pin)) {
                // a PIN code must always be provided
                throw new ObnezaException(-4064);
            } else if (mode != 0 && mode != 1) {
                throw new ObnezaException(-4085);
            } else if (StringUtils.isNullOrEmpty(registrationCode)) {
                throw new ObnezaException(-4082);
            } else if (!StringUtils.isHex(registrationCode)) {
                throw new ObnezaException(-4084);
            } else if (registrationCode.length() % 2 != 0 || registrationCode.length() > 1024) {
                throw new ObnezaException(-4083);
            }

            DeviceApplication localData = MessageCodec.parseWithKey(staticVector, dynamicVector);

            // Creating activation data requires the extension to be enabled, the same condition
            // verifySession checks (-4079).
            if (!localData.keys.extensionEnabled) {
                throw new ObnezaException(-4079);
            }

            // Eight random bytes give a 16-character hex string, which is used as the message
            // nonce.
            byte deviceSerialNumberBytes[] = StringUtils.randomBytes(8).getData();
            String deviceSerialNumber = StringUtils.bytesToHex(deviceSerialNumberBytes);

            // build activationData object
            ActivationData activationData = new ActivationData();
            activationData.version = 0;
            activationData.messageType = 36;
            activationData.serialNumber = localData.settings.serialNumber;
            activationData.nonce = deviceSerialNumber;
            activationData.payload = registrationCode;
            activationData.payloadEncrypted = false;
            activationData.checkValue = null;

            // Mode 0 sends the registration code as plain text and signs once. Mode 1 starts with
            // a placeholder check value of sixteen '0' characters, encrypts the payload, signs,
            // computes the real check value under a second key, and then signs again.
            if (mode == 0) {
                activationData.protectionMode = 0;
                activationData.signature = KeyDerivation.computeResponse(activationData);
            } else {
                activationData.protectionMode = 1;
                byte[] checkValue = new byte[16];
                char cVD[] = {'0','0','0','0','0','0','0','0','0','0','0','0','0','0','0','0'};
                for (int iVD = 0; iVD < checkValue.length; iVD++) {
                    checkValue[iVD] = (byte) cVD[iVD];
                }
                activationData.checkValue = new String(checkValue);
                byte[] verifyKey = KeyDerivation.encryptForVerify(localData, pin);

                byte[] encryptionKey = KeyDerivation.computeMac(verifyKey, ProtocolConstants.protectedFieldLabel);
                // encrypt the registration code
                activationData.payload = KeyDerivation.cryptField(true, activationData, encryptionKey);
                activationData.payloadEncrypted = true;
                StringUtils.wipe(encryptionKey);
                // This first signature covers the encrypted payload and the placeholder check
                // value. It is computed before computeCheckValue runs and is replaced once the
                // real check value is set.
                activationData.signature = KeyDerivation.computeResponse(activationData);

                encryptionKey = KeyDerivation.computeMac(verifyKey, ProtocolConstants.protectedCheckLabel);
                StringUtils.wipe(verifyKey);
                // compute the real check value
                activationData.checkValue = KeyDerivation.computeCheckValue(activationData, encryptionKey);

                StringUtils.wipe(encryptionKey);
                // recompute the signature with the final check value
                activationData.signature = KeyDerivation.computeResponse(activationData);
            }
            retVal = new PayloadResponse(0, activationData);
        }
        catch (ObnezaException e) {
            retVal = new PayloadResponse(e.getErrorCode());
        }
        catch (Exception ex) {
            retVal = new PayloadResponse(-4999, ex);
        }
        return retVal;
    }

    /**
     * Shared preparation logic for verifySession() and processChallenge().
     * Both methods load the application, derive a MAC key, verify the check
     * value and decrypt the payload of the message.
     */
    private static DeviceApplication prepareSession(byte[] staticVector, byte[] dynamicVector, ActivationData message, String pin, boolean isVerify) throws Exception {
        // isVerify selects the verify key and labels, or the sign key and labels. Both MAC keys
        // come from the same verifying key, so it is wiped only after the second derivation.
        DeviceApplication localData = loadSession(staticVector, dynamicVector, message, pin);
        byte[] verifyingKey;
        byte[] derMacKey;
        byte[] derivedEncryptionKey;
        byte[] encryptionKey;
        // Check if the verify request is allowed for this application.
        if (isVerify && !localData.keys.extensionEnabled) {
            throw new ObnezaException(-4079);
        }
        if (isVerify) {
            // Derive a key from the PIN code for verifying the check value.
            verifyingKey = KeyDerivation.encryptForVerify(localData, pin);
            derMacKey = ProtocolConstants.verifyCheckLabel;
            derivedEncryptionKey = ProtocolConstants.verifyFieldLabel;
        } else {
            // Derive a key from the PIN code for verifying the check value.
            verifyingKey = KeyDerivation.encryptForSign(localData, pin);
            derMacKey = ProtocolConstants.signCheckLabel;
            derivedEncryptionKey = ProtocolConstants.signFieldLabel;
        }
        // Derive a key from the PIN code for decrypting check value.
        encryptionKey = KeyDerivation.computeMac(verifyingKey, derMacKey);
        // Verify the check value.
        KeyDerivation.verifyCheckValue(message, encryptionKey);
        StringUtils.wipe(encryptionKey);
        encryptionKey = KeyDerivation.computeMac(verifyingKey, derivedEncryptionKey);
        StringUtils.wipe(verifyingKey);
        // Decrypt the payload.
        message.payload = KeyDerivation.cryptField(false, message, encryptionKey);
        message.payloadEncrypted = false;
        StringUtils.wipe(encryptionKey);
        return localData;
    }

    /**
     * The twelve tables are loaded under a lock on the class, so loads from concurrent calls do
     * not interleave; the transform itself runs outside the lock.
     */
    private static byte[] deriveKey(byte[] p) {
        new TableProvider();
        CipherContext tableSetA;
        byte[][][][] tableC;
        byte[][][][] tableD;
        byte[][][][][] tableE;
        byte[][][][][] tableF;
        byte[][][][][][] tableG;
        byte[][][][][] tableH;
        byte[][][][][][] tableI;
        byte[][][][] tableJ;
        byte[][][][][] tableK;
        CipherContext tableSetB;
        byte[][][][] tableL;
        synchronized (ObnezaProtocol.class) {
            tableSetA = TableProvider.loadTableSetA();
            tableC = TableProvider.loadTableC();
            tableD = TableProvider.loadTableD();
            tableE = TableProvider.loadTableE();
            tableF = TableProvider.loadTableF();
            tableG = TableProvider.loadTableG();
            tableH = TableProvider.loadTableH();
            tableI = TableProvider.loadTableI();
            tableJ = TableProvider.loadTableJ();
            tableK = TableProvider.loadTableK();
            tableSetB = TableProvider.loadTableSetB();
            tableL = TableProvider.loadTableL();
        }
        return StringUtils.whiteBoxTransform(
            tableSetA,
            tableC,
            tableD,
            tableE,
            tableF,
            tableG,
            tableH,
            tableI,
            tableJ,
            tableK,
            tableSetB,
            tableL,
            p
        ).getData();
    }

    /**
     * Builds a class name from a table of character codes, one byte per code; the 32 codes fill
     * the 32-byte array exactly, and new String decodes it with the platform default charset.
     */
    private static String getRuntimeClassName() {
        byte[] key = new byte[32];
        int i = 0;
        int[] d = { 106,97,118,97,120,46,109,105,99,114,111,101,100,105,116,105,111,110,46,109,105,100,108,101,116,46,77,73,68,108,101,116 };
        while (i < d.length) {
            int val = d[i];
            key[i] = (byte) val;
            i++;
        }
        return new String(key);
    }

    /**
     * Probes for the first class name (20 codes). If it loads, the result is 9 for keyBlock 2 and
     * 7 otherwise. If not, it probes the name from getRuntimeClassName and returns 15 when that
     * loads. Otherwise, and on any other Throwable, it returns 1.
     */
    private static byte detectPlatform(byte keyBlock) {
        byte o;
        try {
            try {
                // Select the platform value by probing for known runtime classes
                byte[] j = new byte[20];
                int[] aa = new int[] { 97,110,100,114,111,105,100,46,97,112,112,46,65,99,116,105,118,105,116,121 };
                int idx = 0;
                while (idx < aa.length) {
                    j[idx] = (byte) aa[idx];
                    idx++;
                }
                String className = new String(j);
                Class.forName(className);
                if (keyBlock == 2) {
                    o = 9;
                } else {
                    o = 7;
                }
            } catch (ClassNotFoundException e) {
                try {
                    String className = getRuntimeClassName();
                    Class.forName(className);
                    o = 15;
                } catch (ClassNotFoundException ex) {
                    o = 1;
                }
            }
        }
        catch (Throwable e) {
            o = 1;
        }
        return o;
    }

    /**
     * Only static members exist, so instances are never created.
     */
    private ObnezaProtocol() { }
}
