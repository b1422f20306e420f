/*
 * Turns a serialized activation string into an ActivationData response, and defines two plain
 * containers that ObnezaProtocol fills from decoded payload bytes. parseActivationData passes the
 * string to ActivationSerializer. On success it copies the twelve fields of the returned record
 * into a fresh ActivationData and wraps it with code 0. On failure it maps three parser codes to
 * response codes, and reports any other code as -4999 together with the parser's error.
 */
package com.cyvevex.obneza.sdk.obfuscated;

import activation.ActivationSerializer;
import app.response.ObjectResponse;
import crypto.StringUtils;
import obneza.codec.ActivationData;
import parsing.ParseOutcome;

public final class ActivationParser {

    public static ObjectResponse parseActivationData(String activationData) {
        ObjectResponse retVal;
        ParseOutcome pr = ActivationSerializer.deserialize(activationData);

        if (pr.getCode() == 0) {
            final ActivationData parsed = pr.getRecord();

            // Fields are assigned one by one into a new object, so the caller gets its own
            // ActivationData instance; any field that holds an array or object still refers to the
            // parser's value.
            final ActivationData out = new ActivationData();

            out.checkValue = parsed.checkValue;
            out.payload = parsed.payload;
            out.payloadEncrypted = parsed.payloadEncrypted;
            out.messageType = parsed.messageType;
            out.nonce = parsed.nonce;
            out.protectionMode = parsed.protectionMode;
            out.version = parsed.version;
            out.signature = parsed.signature;
            out.serialNumber = parsed.serialNumber;
            out.iv = parsed.iv;
            out.checkValueType = parsed.checkValueType;
            out.checkData = parsed.checkData;

            retVal = new ObjectResponse(0, out);
        }
        else
        {
            // Only these three parser codes have their own mapping (-4213 to -4067, -4214 to
            // -4068, -4215 to -4069); -4067 is also what ObnezaProtocol throws for a null message.
            switch (pr.getCode())
            {
                case -4213:
                    retVal = new ObjectResponse(-4067);
                    break;
                case -4214:
                    retVal = new ObjectResponse(-4068);
                    break;
                case -4215:
                    retVal = new ObjectResponse(-4069);
                    break;
                default:
                    retVal = new ObjectResponse(-4999, pr.getError());
            }
        }

        return retVal;
    }

    /**
     * Filled by processActivation from the hex payload: a 16-byte iv from offset 17, a 3-byte mac
     * from offset 36 and, depending on the format byte, exactly one of the two key arrays with
     * every byte from offset 39 on.
     */
    public static final class SessionKeys {

        public byte[] iv;

        public byte[] mac;

        /**
         * Set when the format byte of the payload is 1.
         */
        public byte[] primaryKey;

        /**
         * Set when the format byte of the payload is 2.
         */
        public byte[] secondaryKey;

        public SessionKeys() {
            iv = new byte[16];
            mac = new byte[3];
        }
    }

    /**
     * Filled by processChallenge: a 4-byte header from offset 1, version at 5, a 16-byte payload
     * from 6 and, only when the first byte is zero, mode at 22 and a 16-byte trailer from 23 to
     * 38.
     */
    public static final class ResponseHeader {
        public byte[] header;
        public byte[] payload;
        public byte version;
        public byte mode;
        public boolean hasExtension;
        public byte[] trailer;

        public ResponseHeader() {
            header = new byte[4];
            payload = new byte[16];
            trailer = new byte[16];
        }
    }
}
