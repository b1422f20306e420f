/*
 * Builds a SecurePayloadResponse from an encoded device package plus an app PIN and an optional
 * challenge. generateResponse takes these as separate values; generateResponseFromMessage parses
 * all of them out of one message string. Both entry points check their arguments and then call
 * generateResult. That method parses the package into a DeviceApplication, derives a key and
 * validates the PIN and challenge. It can then re-encrypt both codes with a key hashed from the
 * usage selector and start date, compute digests salted by the serial number, raise event counters
 * and store an encrypted response code in the application's key state. The DeviceApplication is
 * mutated along this path and serialized into the result, and app.clear() runs before each return
 * of generateResult.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import com.cyvevex.obneza.sdk.models.ObnezaException;
import crypto.StringUtils;
import obneza.codec.DeviceApplication;
import obneza.codec.MessageCodec;
import app.response.SecurePayloadResponse;
import org.bouncycastle.crypto.params.DESParameters;

/**
 * Holds only static methods and no fields, so calls share nothing except the DeviceApplication
 * handed from step to step.
 */
public final class ResponseCalculator {

  /**
   * Runs the checks in a fixed order and keeps the first failing code in rc, so a null serial is
   * only reported once the otp has passed every otp check. An ObnezaException becomes its own
   * error code and any other exception becomes -4999.
   */
  public static SecurePayloadResponse generateResponse(String otp, String serialNumber,
      String appPin, String challenge, CharSequence startDate, byte[] key, int pwSize, byte[] salt,
      boolean useInitialKey, boolean isLock, String customId, byte[] payloadIn) {
    SecurePayloadResponse result;
    try {
      // A null serial stays null here, so the later null check can report -4009 instead of this
      // line throwing.
      String codeStr = serialNumber == null ? null : serialNumber.toUpperCase();

      // step 1: validate params
      SecureMessageCodec.checkArguments(key, pwSize);
      int rc = 0;

      if (otp == null) {
        rc = -4001;
      } else if (otp.length() <= 4) {
        rc = -4002;
      } else {
        // The fourth otp character picks the layout. A value from 0 to 7 requires exactly 112
        // characters and, if present, a 56-byte payloadIn. Any other value (for example 'A', which
        // gives 17) requires 182 to 1916 characters and a payload of 80 to 306 bytes.
        if ((byte) (otp.charAt(3) - '0') <= 7) {
          if (otp.length() != 112)
            rc = -4002;
          else if (payloadIn != null && payloadIn.length != 56)
            rc = -4005;
        } else if (otp.length() < 182 || otp.length() > 1916) {
          rc = -4002;
        } else if (payloadIn != null && (payloadIn.length < 80 || payloadIn.length > 306)) {
          rc = -4005;
        }

        if (rc == 0) {
          if (!StringUtils.isHex(otp))
            rc = -4003;
          else if (codeStr == null)
            rc = -4009;
          else {
            var len = codeStr.length();
            // Only 7- or 10-character serials are accepted, because createSession either takes a
            // 10-character value whole or prefixes a 7-character one.
            if (len != 10 && len != 7) {
              rc = -4010;
            } else if (appPin == null) {
              rc = -4011;
            } else {
              // An empty start date counts as absent, so only a non-empty date longer than 512
              // characters is rejected.
              var sdLen = startDate == null || startDate.toString().isEmpty() ? 0 : startDate.length();
              if (sdLen > 512)
                rc = -4022;
            }
          }
        }
      }

      // step 2: decode device package
      DecodeResult dr;
      // The otp is only passed to StringUtils.toBytes once every check has passed.
      if (rc != 0) {
        dr = new DecodeResult(rc);
      } else {
        dr = new DecodeResult(0, StringUtils.toBytes(otp));
      }

      if (dr.code != 0) {
        result = errorResult(dr.code);
      } else {
        // step 3: run response generation
        result = generateResult(codeStr, appPin, challenge, startDate, null, key, pwSize, salt,
            useInitialKey, isLock, customId, dr.key, payloadIn);
      }
    } catch (ObnezaException e) {
      result = errorResult(e.getErrorCode());
    } catch (Exception e) {
      result = exceptionResult(-4999, e);
    }

    return result;
  }

  /**
   * Here the serial and app PIN are cut out of the message by parseMessage, and usageSelector is
   * forwarded so that it also feeds the derivation key in deriveResponseCodes.
   */
  public static SecurePayloadResponse generateResponseFromMessage(String message, String challenge,
      CharSequence startDate, String usageSelector, byte[] key, int pwSize, byte[] salt,
      boolean useInitialKey, boolean isLock, String customId, byte[] payloadIn) {
    SecurePayloadResponse result;
    try {
      SecureMessageCodec.checkArguments(key, pwSize);

      // serial number and app PIN are both carried inside the message
      var pm = parseMessage(message, startDate, usageSelector, payloadIn);
      // This early return skips generateResult, so no DeviceApplication is created for a malformed
      // message.
      if (pm.code != 0) {
        return errorResult(pm.code);
      }
      result = generateResult(pm.serialNumber, pm.appPin, challenge, startDate, usageSelector, key, pwSize,
          salt, useInitialKey, isLock, customId, pm.key, payloadIn);
    } catch (ObnezaException e) {
      result = errorResult(e.getErrorCode());
    } catch (Exception e) {
      result = exceptionResult(-4999, e);
    }

    return result;
  }

  // --------------------------------------------------------------------------------------

  private static SecurePayloadResponse generateResult(String serialNumber, String appPin,
      String challenge, CharSequence startDate, String usageSelector, byte[] key,
      int pwSize, byte[] salt, boolean useInitialKey, boolean isLock, String customId, byte[] decodedPkg,
      byte[] payloadIn) throws ObnezaException {
    // step 1: parse out & validate sub-params
    DeviceApplication app = createSession(decodedPkg, payloadIn, serialNumber);

    // Multi-device packages are refused before any key is computed, so no key material exists yet
    // to wipe.
    if (app.settings.multiDevice) {
      app.clear();
      return errorResult(-4078);
    }

    // step 2: compute key
    var kr = computeKey(app, key, pwSize, salt, useInitialKey, customId);
    if (kr.getReturnCode() != 0) {
      app.clear();
      return errorResult(kr.getReturnCode());
    }
    var keyOut = kr.data;

    // A non-empty start date or a non-blank usage selector turns on date handling. On the
    // generateResponse path usageSelector is null, so only the date counts there.
    var hasDate = (startDate != null && !startDate.toString().isEmpty()) || !StringUtils.isBlank(usageSelector);

    // step 3: validate app PIN and challenge
    var vr = validateInput(app, serialNumber, appPin, challenge, hasDate, isLock);
    if (vr != 0) {
      app.clear();
      StringUtils.wipe(keyOut);
      return errorResult(vr);
    }

    // step 4: process codes
    var pair = splitCodes(app, appPin, challenge);

    // step 5: run OTP derivation
    var cr = deriveResponseCodes(app, pair, startDate, usageSelector, isLock);
    if (cr.code != 0) {
      app.clear();
      StringUtils.wipe(keyOut);
      pair.first = null;
      pair.second = null;
      return errorResult(cr.code);
    }

    // step 6: prepare result
    var r = buildResult(app, keyOut, cr, hasDate, isLock, !StringUtils.isAllZero(key));

    // On success the decoded package bytes are attached as the payload; the updated state is
    // already serialized inside r by resultWithState.
    if (r.getReturnCode() == 0) {
      r.setPayload(decodedPkg);
    }

    // The shared cleanup for the success path drops the key and code strings after the result has
    // been built from them.
    app.clear();
    StringUtils.wipe(keyOut);
    pair.first = null;
    pair.second = null;
    cr.first = null;
    cr.second = null;

    return r;
  }

  // --------------------------------------------------------------------------------------

  static DeviceApplication createSession(byte[] decodedPkg, byte[] payloadIn, String serialNumber)
      throws ObnezaException {
    DeviceApplication app;
    // Without payloadIn the package is parsed alone and the key state is forced to protocol level
    // 7 and key version 7, with mode 0 for settings version 7 or lower and mode 7 above that. With
    // payloadIn, parseWithKey keeps whatever it parsed.
    if (payloadIn == null) {
      app = MessageCodec.parse(decodedPkg);

      var s = app.keys;
      s.protocolLevel = 0x7;
      if (app.settings.version <= 7) {
        s.mode = 0;
      } else {
        s.mode = 7;
      }
      s.keyVersion = 7;
    } else {
      app = MessageCodec.parseWithKey(decodedPkg, payloadIn);
    }

    // override serial number with serial no. from method param
    if (serialNumber.length() == 10) {
      app.settings.serialNumber = serialNumber;
    } else {
      app.settings.serialNumber = app.settings.serialNumber.substring(0, 3) + serialNumber;
    }

    return app;
  }

  /**
   * With useInitialKey the first 16 bytes of salt become the key after validateBlock accepts it,
   * and the same salt goes into updateSessionState. Otherwise computeResponse derives the key from
   * key, pwSize and customId, and its failure result is passed through unchanged. The caller owns
   * keyOut and wipes it.
   */
  static SecureMessageCodec.ProcessResult computeKey(DeviceApplication app, byte[] key, int pwSize, byte[] salt,
      boolean useInitialKey, String customId) {
    byte[] keyOut;
    if (useInitialKey) {
      int rc;
      if ((rc = ObnezaUtils.validateBlock(salt)) != 0) {
        return new SecureMessageCodec.ProcessResult(rc, null);
      }
      keyOut = new byte[16];
      System.arraycopy(salt, 0, keyOut, 0, 16);
      SecureMessageCodec.updateSessionState(app, null, 0, null, 0, salt, null);
    } else {
      var kr = SecureMessageCodec.computeResponse(key, pwSize, app, customId);
      if (kr.getReturnCode() != 0) {
        return kr;
      }
      keyOut = kr.data;
    }
    return new SecureMessageCodec.ProcessResult(0, keyOut);
  }

  // --------------------------------------------------------------------------------------

  private static int validateInput(DeviceApplication app, String serialNumber,
      String appPin, String challenge, boolean hasDate, boolean isLock) {

    // step 1: validate app PIN
    int numDigits = app.settings.activationCodeFormat ? 16 : 20;
    // The expected PIN length is 16 digits for the decimal format and 20 otherwise. It doubles
    // when the half flag for the current mode is set (useSecondHalf for lock, useFirstHalf
    // otherwise) and gains one for a check byte. For example, decimal format with the flag and a
    // check byte gives 16*2+1 = 33.
    var octDigits = (isLock ? app.settings.useSecondHalf : app.settings.useFirstHalf) ? 2 * numDigits : numDigits;
    var checkLen = app.settings.hasCheckByte ? 1 : 0;
    var len = octDigits + checkLen;

    if (appPin.length() != len)
      return -4012;

    var otpFmt = app.settings.activationCodeFormat ? StringUtils.isDecimal(appPin) : StringUtils.isHex(appPin);
    if (!otpFmt)
      return -4013;

    if (app.settings.hasCheckByte) {
      // The check digit covers the last seven serial characters followed by the PIN, and the PIN's
      // final character is the digit being compared.
      var tmp = serialNumber.length() == 10 ? serialNumber.substring(3) : serialNumber;
      tmp += appPin;

      if (!checkDigitValid(tmp, app.settings.activationCodeFormat))
        return -4023;
    }

    // step 2: validate challenge
    if (!StringUtils.isBlank(challenge)) {
      otpFmt = app.settings.activationCodeFormat ? StringUtils.isDecimal(challenge) : StringUtils.isHex(challenge);
      if (!otpFmt) {
        // Which code a malformed challenge returns depends on whether a date or usage selector was
        // supplied.
        return hasDate ? -4021 : -4015;
      }
      // Settings version 7 or lower with a date skips the challenge check digit entirely.
      if (app.settings.version < 8 && hasDate)
        return 0;

      var tmp = app.settings.activationCodeFormat;
      // Version 7 or lower in hex format converts the challenge with decimalStringToHex and then
      // applies the decimal check-digit rule. Every other case checks the raw challenge in its own
      // format.
      if (!(app.settings.version <= 7 && !app.settings.activationCodeFormat)) {
        tmp = app.settings.activationCodeFormat;
      } else {
        challenge = ObnezaSettings.decimalStringToHex(challenge);
        tmp = true;
      }
      if (!checkDigitValid(challenge, tmp))
        return -4016;
    }

    return 0;
  }

  /**
   * Compares the last character of str with computeCheckDigit over the characters before it. The
   * third argument is true for the hex format.
   */
  private static boolean checkDigitValid(String str, boolean isDecimalFormat) {
    var c = str.charAt(str.length() - 1);
    str = str.substring(0, str.length() - 1);
    var chk = (char) ObnezaUtils.computeCheckDigit(str.getBytes(), str.length(), !isDecimalFormat);
    return c == chk;
  }

  /**
   * Strips check characters and normalizes both codes. The PIN loses its last character when
   * hasCheckByte is set. The challenge loses exactly one trailing character: before conversion for
   * version 8 and above, after conversion for version 7 and below. When activationCodeFormat is
   * false, both codes pass through decimalStringToHex.
   */
  private static CodePair splitCodes(DeviceApplication app, String appPin, String challenge) {
    var common = appPin;
    var code = challenge;

    if (app.settings.hasCheckByte) {
      common = common.substring(0, common.length() - 1);
    }

    if (!StringUtils.isBlank(code) && app.settings.version >= 8) {
      code = code.substring(0, code.length() - 1); // remove check byte
    }

    if (!app.settings.activationCodeFormat) {
      common = ObnezaSettings.decimalStringToHex(common);
      if (!StringUtils.isBlank(code)) {
        code = ObnezaSettings.decimalStringToHex(code);
      }
    }

    var bounded = code;

    if (!StringUtils.isBlank(bounded)) {
      if (app.settings.version <= 7) {
        bounded = bounded.substring(0, bounded.length() - 1); // remove check byte
      }
    }

    return new CodePair(common, bounded);
  }

  /**
   * With no date and no usage selector both codes are returned unchanged. Otherwise a 16-byte
   * derivation key re-encrypts the static PIN and rebuilds the dynamic challenge through
   * processDynamicSegments.
   */
  private static CodeResult deriveResponseCodes(DeviceApplication app, CodePair pair, CharSequence startDate,
      String usageSelector, boolean isLock) {
    var common = pair.first;
    var code = pair.second;

    var dl = 0;
    dl += startDate == null || startDate.toString().isEmpty() ? 0 : startDate.length();
    dl += StringUtils.isBlank(usageSelector) ? 0 : usageSelector.length();

    if (dl != 0) {
      // The selector comes before the date in the hashed text, so selector "A1" with date "X"
      // hashes the bytes of "A1X", and the first 16 bytes of the hash become the key.
      String ucBytes = StringUtils.isBlank(usageSelector) ? "" : usageSelector;
      String dtBytes = startDate == null || startDate.toString().isEmpty() ? "" : startDate.toString();
      var tmp = StringUtils
          .hash((byte) 2, (ucBytes + dtBytes).getBytes())
          .getData();

      var derivationKey = new byte[16];
      System.arraycopy(tmp, 0, derivationKey, 0, 16);
      StringUtils.wipe(tmp);

      String encoded;
      if (app.settings.version <= 7) {
        tmp = StringUtils.crypt((byte) 2, (byte) 1, derivationKey, null,
            app.settings.keyBytes).getData();
        // This overwrites settings.keyBytes in place, so the digests computed later in buildResult
        // use the re-encrypted key and not the parsed one.
        System.arraycopy(tmp, 0, app.settings.keyBytes, 0, tmp.length);
        StringUtils.wipe(tmp);
        // Version 7 or lower encrypts the PIN in two 16-character blocks, the second only when
        // useFirstHalf is set. Version 8 and above encrypts the whole PIN in one call with
        // algorithm 2.
        encoded = toHex(derivationKey, (byte) 1, 0, 16, common);
        if (app.settings.useFirstHalf) {
          encoded += toHex(derivationKey, (byte) 1, 16, 16, common);
        }
      } else {
        encoded = toHex(derivationKey, (byte) 2, 0, common.length(), common);
      }
      common = encoded;

      // process dynamic segments
      var sr = processDynamicSegments(app, code, derivationKey, isLock);
      StringUtils.wipe(derivationKey);
      if (sr.code != 0) {
        StringUtils.wipe(derivationKey);
        return new CodeResult(sr.code);
      }
      code = sr.text;
      StringUtils.wipe(derivationKey);
      sr.text = null;
    }

    return new CodeResult(0, common, code);
  }

  /**
   * Takes sz characters of input from pos (for example pos 16 and sz 16 give characters 16 to 31),
   * converts them with StringUtils.toBytes, encrypts them with k using algorithm alg and returns
   * the ciphertext as hex. input must hold at least pos+sz characters.
   */
  private static String toHex(byte[] k, byte alg, int pos, int sz, String input) {
    var plainBuf = StringUtils.toBytes(input.substring(pos, pos + sz));
    var bytes = StringUtils.crypt((byte) 2, alg, k, null, plainBuf)
        .getData();
    input = StringUtils.toHex(bytes);
    StringUtils.wipe(plainBuf);
    StringUtils.wipe(bytes);
    return input;
  }

  private static SegmentResult processDynamicSegments(DeviceApplication app, String code, byte[] derivationKey,
      boolean isLock) {
    String text = null;
    if (!StringUtils.isBlank(code)) {
      int off;
      // off is the number of leading length digits in the challenge: one for lock, otherwise one
      // per entry that is active, not secondary and uses a counter.
      if (isLock) {
        off = 1;
      } else {
        off = 0;
        var s = app.entries();
        for (var i = 0; i < app.entryCount; i++) {
          if (s[i].active && !s[i].secondary && s[i].policy.useCounter) {
            off = (byte) (off + 1);
          }
        }
      }

      if (code.length() < off) {
        return new SegmentResult(-4020);
      }

      var off2 = code.substring(0, off);
      var octs = code.substring(off);
      boolean odd = octs.length() % 2 != 0;
      // An odd-length body gets a trailing "0" so it converts to whole bytes, and the matching
      // trailing hex character is dropped again after encryption.
      octs = odd ? octs + "0" : octs;
      byte[] buf = StringUtils.toBytes(octs);
      // Version 7 or lower only accepts a body that converts to exactly 32 bytes.
      if (app.settings.version <= 7 && buf.length != 32) {
        StringUtils.wipe(buf);
        return new SegmentResult(-4020);
      }

      var algOpt = app.settings.version <= 7 ? (byte) 2 : (byte) 3;
      byte[] out = StringUtils.crypt((byte) 2, algOpt, derivationKey, null, buf).getData();

      var hex = StringUtils.toHex(out);
      hex = odd ? hex.substring(0, hex.length() - 1) : hex;

      // each leading hex digit gives the length of the next segment
      var sb = new StringBuffer(off2);
      int off3 = 0;
      for (int i = 0; i < off; i++) {
        int sz = Integer.parseInt("" + off2.charAt(i), 16) + off3;
        if (sz > hex.length()) {
          StringUtils.wipe(buf);
          StringUtils.wipe(out);
          // A length that runs past the encrypted text makes version 7 or lower fall back to the
          // original code with success, while version 8 and above fails with -4020.
          return app.settings.version <= 7
              ? new SegmentResult(0, code)
              : new SegmentResult(-4020);
        }
        sb.append(hex.substring(off3, sz));
        off3 = sz;
      }
      text = sb.toString();

      StringUtils.wipe(buf);
      StringUtils.wipe(out);
    }
    return new SegmentResult(0, text);
  }

  /**
   * The first 8 bytes of the static code seed one digest. When the application has a second half,
   * a second digest fills the upper bytes of a 16-byte block. Each digest passes checkLockout
   * first. The counters are then updated, and only after that is the block encrypted under key
   * into the lock or session key slot. isInitialKey is the caller's "key is not all zeros" flag
   * and is stored as verified.
   */
  private static SecurePayloadResponse buildResult(DeviceApplication app, byte[] key, CodeResult cr, boolean hasDate,
      boolean isLock, boolean isInitialKey) {
    String challengeStatic = cr.first;
    String challengeDyn = cr.second;

    var challengeStaticBytes = StringUtils.toBytes(challengeStatic);
    var challengeSeed = new byte[8];
    System.arraycopy(challengeStaticBytes, 0, challengeSeed, 0, 8);

    var secCode = computeDigest(app, challengeSeed, false);

    var check = checkLockout(secCode, app);
    if (check != null) {
      StringUtils.wipe(challengeStaticBytes);
      StringUtils.wipe(challengeSeed);
      StringUtils.wipe(secCode);
      return check;
    }

    var secCodeFull = new byte[0x10];
    System.arraycopy(secCode, 0, secCodeFull, 0, secCode.length);

    // process secondary response code
    if (app.hasSecondHalf()) {
      // When the mode's half flag is clear, the second digest reuses the first seed through the
      // isUpper variant. When it is set, bytes 8 to 15 of the static code are used; a doubled PIN
      // normally provides these.
      var useFirstHalf = isLock ? !app.settings.useSecondHalf : !app.settings.useFirstHalf;
      var challengeSeedSec = new byte[8];
      if (!useFirstHalf) {
        System.arraycopy(challengeStaticBytes, 8, challengeSeedSec, 0, 8);
      }

      var secCodeSec = computeDigest(app, useFirstHalf ? challengeSeed : challengeSeedSec, useFirstHalf);

      check = checkLockout(secCodeSec, app);
      if (check != null) {
        StringUtils.wipe(challengeStaticBytes);
        StringUtils.wipe(challengeSeed);
        StringUtils.wipe(secCode);
        StringUtils.wipe(secCodeFull);
        StringUtils.wipe(challengeSeedSec);
        StringUtils.wipe(secCodeSec);
        return check;
      }

      System.arraycopy(secCodeSec, 0, secCodeFull, secCode.length, secCodeSec.length);
      StringUtils.wipe(challengeSeedSec);
      StringUtils.wipe(secCodeSec);
    }

    // update session state
    var ur = updateCounters(challengeDyn, app, isLock, hasDate);
    if (ur != 0) {
      StringUtils.wipe(challengeStaticBytes);
      StringUtils.wipe(challengeSeed);
      StringUtils.wipe(secCode);
      StringUtils.wipe(secCodeFull);
      return errorResult(ur);
    }

    var respCode = StringUtils
        .crypt((byte) 3, (byte) 2, key, null, secCodeFull)
        .getData();
    // Only the first 16 encrypted bytes are kept: the secondary key slot receives them for lock
    // and the session key slot otherwise.
    System.arraycopy(respCode, 0, isLock ? app.keys.encryptedSecondaryKey : app.keys.encryptedSessionKey, 0, 16);

    // A successful response refills the retry and activation-attempt counters from the settings.
    app.keys.retriesLeft = app.settings.maxRetries;
    app.keys.activationAttempts = app.settings.maxActivationAttempts;
    app.keys.verified = isInitialKey;

    var ret = resultWithState(0, app, 0);
    StringUtils.wipe(challengeStaticBytes);
    StringUtils.wipe(challengeSeed);
    StringUtils.wipe(secCode);
    StringUtils.wipe(secCodeFull);
    return ret;
  }

  /**
   * The salt is built from the first ten serial bytes: bytes 0 to 2, then the sums 3+4, 5+6 and
   * 7+8, then bytes 8 and 9. For serial "ABC1234567" this gives 'A','B','C',99,103,107,54,55. The
   * isUpper path uses cryptWith and, for version 7 or lower, forces DES odd parity on the result.
   */
  private static byte[] computeDigest(DeviceApplication app, byte[] seed, boolean isUpper) {
    var code = app.settings.serialNumber.getBytes();

    var salt = new byte[8];
    salt[0] = code[0];
    salt[1] = code[1];
    salt[2] = code[2];
    salt[3] = (byte) (code[3] + code[4]);
    salt[4] = (byte) (code[5] + code[6]);
    salt[5] = (byte) (code[7] + code[8]);
    salt[6] = code[8];
    salt[7] = code[9];

    byte[] secCode;
    if (isUpper) {
      secCode = StringUtils.cryptWith(
          (byte) 2, (byte) 2, app.settings.keyBytes, salt, seed).getData();
      if (app.settings.version <= 7) {
        DESParameters.setOddParity(secCode);
      }
    } else {
      secCode = StringUtils.crypt(
          (byte) 2, (byte) 2, app.settings.keyBytes, salt, seed).getData();
    }
    return secCode;
  }

  /**
   * Returns null to let buildResult continue, otherwise the response to return. Version 8 and
   * above, or a digest that already has odd parity, sets status 1 and continues. If not, an
   * exhausted application or a zero attempt limit fails with -4023. Each remaining attempt is
   * spent with -4023 and the serialized state. After that, a nonzero reset limit sets status 3 and
   * continues, while a zero limit clears the application, sets status 2 and returns -4024.
   */
  private static SecurePayloadResponse checkLockout(byte[] secCode, DeviceApplication app) {
    if (app.settings.version >= 8 || isStable(secCode)) {
      app.keys.status = 1;
    } else {
      if (app.isExhausted())
        return errorResult(-4023);
      if (app.settings.maxActivationAttempts == 0)
        return errorResult(-4023);

      if (app.keys.activationAttempts > 0) {
        app.keys.activationAttempts -= 1;
        return resultWithState(-4023, app, app.keys.activationAttempts);
      }

      if (app.settings.resetLimit != 0) {
        app.keys.status = 3;
      } else {
        app.clear();
        app.keys.status = 2;
        return resultWithState(-4024, app, 0);
      }
    }
    return null;
  }

  /**
   * Compares each byte with a copy passed through DESParameters.setOddParity. For example, 0x01
   * already has odd parity and stays the same, but 0x00 becomes 0x01, so the result is false.
   */
  private static boolean isStable(byte[] secCode) {
    var tmp = new byte[secCode.length];
    System.arraycopy(secCode, 0, tmp, 0, secCode.length);
    DESParameters.setOddParity(tmp);

    for (int i = 0; i < secCode.length; i++) {
      if (secCode[i] != tmp[i]) {
        StringUtils.wipe(tmp);
        return false;
      }
    }

    StringUtils.wipe(tmp);
    return true;
  }

  /**
   * Collects the numbers of active counter entries for the current side: secondary entries for
   * lock, primary entries otherwise. That count of leading characters is read as segment lengths,
   * and each segment is read as a hex counter. For example, "21abc" gives "ab" = 171 and "c" = 12.
   * A counter is raised to the new value only when it is larger, so counters never go down.
   */
  private static int updateCounters(String challengeDyn, DeviceApplication app, boolean isLock,
      boolean hasDate) {
    if (!StringUtils.isBlank(challengeDyn)) {
      byte sz;
      var types = new byte[8];
      sz = 0;
      var s = app.entries();
      for (var i = 0; i < app.entryCount; i++) {
        if (s[i].active && s[i].policy.useCounter) {
          if ((isLock && s[i].secondary) || (!isLock && !s[i].secondary)) {
            types[sz++] = s[i].number;
          }
        }
      }

      if (challengeDyn.length() < sz)
        return -4014;

      var tmp = challengeDyn.substring(0, sz);
      challengeDyn = challengeDyn.substring(sz);

      var off = 0;
      for (var i = 0; i < sz; i++) {
        int sz2 = Integer.parseInt("" + tmp.charAt(i), 16) + off;
        if (sz2 > challengeDyn.length()) {
          // When a length overruns the text, version 7 or lower with a date returns success.
          // Counters set by earlier segments stay raised.
          if (app.settings.version <= 7 && hasDate) {
            return 0;
          }
          return -4014;
        } else {
          String val = challengeDyn.substring(off, sz2);
          off = sz2;

          var x = Long.parseLong(val, 16);

          if (x > app.getEntry(types[i]).eventCounter) {
            app.getEntry(types[i]).eventCounter = x;
          }
        }
      }
    }
    return 0;
  }

  /**
   * Applies the same payloadIn size rule as generateResponse, keyed on the fourth message
   * character, but here the start date and usage selector together may not exceed 512 characters.
   */
  private static ParsedMessage parseMessage(String message, CharSequence startDate, String usageSelector,
      byte[] payloadIn) {
    int errCode = ObnezaUtils.validateMessage(message);

    if (errCode == 0) {
      if ((byte) (message.charAt(3) - '0') <= 7
          ? payloadIn != null && payloadIn.length != 56
          : payloadIn != null && (payloadIn.length < 80 || payloadIn.length > 306)) {
        errCode = -4005;
      } else {
        var dl = startDate == null || startDate.toString().isEmpty() ? 0 : startDate.length();
        dl += StringUtils.isBlank(usageSelector) ? 0 : usageSelector.length();
        if (dl > 512)
          errCode = -4022;
      }
    }

    if (errCode != 0)
      return new ParsedMessage(errCode);
    try {
      var decodedBytes = ObnezaUtils.extractStaticVector(message);
      byte offset;
      int sz;
      // The serial follows 2*decodedBytes.length characters of the message. When decodedBytes[1]
      // is 7 or less it is spread over 14 characters and read from each odd position. Otherwise it
      // is 7 consecutive characters. For example, a 20-byte vector with value 5 reads characters
      // 41, 43 and so on up to 53, and the PIN starts at 54.
      if (decodedBytes[1] <= 7) {
        sz = 2;
        offset = 1;
      } else {
        sz = 1;
        offset = 0;
      }
      var len = decodedBytes.length << 1;
      var len2 = 7 * sz;

      // A message too short to hold the serial throws -4018, which the catch below turns into a
      // ParsedMessage code.
      if (message.length() < len + len2)
        throw new ObnezaException(-4018);
      var tmp = message.substring(len, len + len2);
      var tmpBuf = new StringBuffer();
      for (var i = 0; i < len2; i += sz) {
        tmpBuf.append(tmp.charAt(i + offset));
      }

      var serial = tmpBuf.toString();
      len2 = 7 * (decodedBytes[1] > 7 ? 1 : 2);
      len = (decodedBytes.length << 1) + len2;

      if (message.length() < len)
        throw new ObnezaException(-4018);
      // Everything after the serial characters is taken as the app PIN.
      var rest = message.substring(len);

      return new ParsedMessage(errCode, decodedBytes, serial, rest);
    } catch (ObnezaException e) {
      return new ParsedMessage(e.getErrorCode());
    }
  }

  // tool functions

  private static SecurePayloadResponse errorResult(int errorCode) {
    return new SecurePayloadResponse(errorCode);
  }

  private static SecurePayloadResponse exceptionResult(int errorCode, Throwable e) {
    return new SecurePayloadResponse(errorCode, e);
  }

  /**
   * Serializes the possibly updated application together with its key status. checkLockout passes
   * the remaining activation attempts as currentOffset.
   */
  private static SecurePayloadResponse resultWithState(int errorCode, DeviceApplication app,
      int currentOffset) {
    return new SecurePayloadResponse(errorCode, app.keys.status, MessageCodec.serialize(app),
        currentOffset);
  }

  // --------------------------------------------------------------------------------------

  static final class DecodeResult {

    /**
     * Zero with key holding the converted otp bytes, or an error code with key null.
     */
    int code;
    byte[] key;

    public DecodeResult(int code) {
      this(code, null);
    }

    public DecodeResult(int code, byte[] key) {
      this.code = code;
      this.key = key;
    }
  }

  static final class ParsedMessage {

    int code;
    /**
     * key holds the bytes from extractStaticVector, serialNumber the 7 extracted characters, and
     * appPin the rest of the message.
     */
    byte[] key;
    String serialNumber;
    String appPin;

    public ParsedMessage(int code) {
      this(code, null, null, null);
    }

    public ParsedMessage(int code, byte[] key, String serialNumber, String appPin) {
      this.code = code;
      this.key = key;
      this.serialNumber = serialNumber;
      this.appPin = appPin;
    }
  }

  static final class CodePair {

    /**
     * first is the static PIN code and second the dynamic challenge, which stays null or blank
     * when no challenge was given.
     */
    String first, second;

    public CodePair(String first, String second) {
      this.first = first;
      this.second = second;
    }
  }

  static final class CodeResult {

    int code;
    /**
     * The same pair after optional re-encryption, and code is nonzero only when
     * processDynamicSegments failed.
     */
    String first, second;

    public CodeResult(int code) {
      this(code, null, null);
    }

    public CodeResult(int code, String first, String second) {
      this.code = code;
      this.first = first;
      this.second = second;
    }
  }

  static final class SegmentResult {

    int code;
    /**
     * The rebuilt challenge; it is null when the input code was blank.
     */
    String text;

    public SegmentResult(int code) {
      this(-4020, null);
    }

    public SegmentResult(int code, String text) {
      this.code = code;
      this.text = text;
    }
  }
}
