package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This class represents a Krb5 exception.
 */
public class KrbException extends Exception {

    /**
     * Uniquely identifies this object version
     */
    private static final long serialVersionUID = 2128533996461728859L;
    private int returnCode;
    private String message;
    private com.ibm.security.krb5.internal.KRBError krbError = null;
    private String className;

    /**
     * Constructs a KrbException given a returnCode and the name
     * of the class that processed the exception. The message
     * associated with the returnCode is retrieved automatically
     * from the exception message resource.
     * 
     * @param className
     *            name of class the processes exception
     * @param returnCode
     *            return code value
     */
    protected KrbException(String className, int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException given a message key and the name
     * of the class that processed the exception. The key must
     * be a valid key for a message in the exception message resource.
     * 
     * @param className
     *            name of class the processes exception
     * @param messageKey
     *            key for message in the exception message resource.
     * @param value
     *            optional parameter values
     */
    protected KrbException(String className,
            String messageKey,
            Object[] value) {
        this(messageKey, value);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException given a returnCode, a message key and the name
     * of the class that processed the exception. The message is looked up
     * by the message key in the exception message resource.
     * 
     * @param className
     *            name of class the processes exception
     * @param returnCode
     *            return code value
     * @param messageKey
     *            key for message in the exception message resource.
     * @param value
     *            optional parameter values
     */
    protected KrbException(String className,
            int returnCode,
            String messageKey,
            Object[] value) {
        this(returnCode, messageKey, value);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException given the name of the class that processed
     * the exception and specific message. The message might or might not
     * be a message key.
     * 
     * @param className
     *            name of class the processes exception
     * @param message
     *            exception message or key for message in
     *            the exception message resource
     * @param isMessage
     *            true if the message parameter is the message itself; false
     *            if it is a message key
     */
    protected KrbException(String className, String message, boolean isMessage) {
        this(message, isMessage);
        if (className != null) {
            this.className = className;
        }
    }

    /**
     * Constructs a KrbException given an exception message key that is a valid
     * key for a message in the exception message resource. If values are
     * given, they are substituted into the message.
     * 
     * @param messageKey
     *            key value that identifies a message in the exception message
     *            resource.
     * @param values
     *            values to substitute in message. If null, message is no changes.
     */
    public KrbException(String messageKey,
            Object[] values) {

        className = decodedStrings[6];
        if (messageKey != null) {
            PropertyResource exDictionary = PropertyResource.getExceptionInstance();
            if (values != null) {

                this.message = exDictionary.getFormattedString(messageKey, values);
            } else {
                this.message = exDictionary.getString(messageKey);
            }
        }
    }

    /**
     * Constructs a KrbException given a returnCode. The specific
     * message associated with the exception code is automatically
     * retrieved from the exception message resource.
     * 
     * @param returnCode
     *            return code value
     */
    public KrbException(
            int returnCode) {

        className = decodedStrings[8];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
    }

    /**
     * Constructs a KrbException given a return code and an error token.
     * Messages corresponding to the return code is automatically retrieved
     * from the exception message resource. The error token is
     * merely stored inside exception. it will not modify the message associated
     * with the return code. An example of an error token that can be stored in
     * an
     * krb5 exception is a krb5 error packet.
     * 
     * 
     * @param returnCode
     *            return code value
     * @param krbError
     *            krb5 error packet
     */
    public KrbException(
            int returnCode,
            KRBError krbError) {
        className = decodedStrings[4];
        this.returnCode = returnCode;
        this.message = errorMessage(returnCode);
        this.krbError = krbError;
    }

    /**
     * Constructs a KrbException given a returnCode and an exception
     * message key that is a valid key for a message in the
     * exception message resource.
     * 
     * @param returnCode
     *            return code value
     * @param messageKey
     *            key value that identifies a message in the exception message
     *            resource.
     * @param values
     *            values to substitute in message. If null, message is not changed.
     */
    public KrbException(
            int returnCode,
            String messageKey,
            Object[] values) {
        this(messageKey, values);
        this.returnCode = returnCode;
    }

    /**
     * Constructs a KrbException given a return code and an exception
     * message. The message is either the message itself or a message key
     * that is looked up in the exception message resource.
     * 
     * @param returnCode
     *            return code value
     * @param message
     *            exception message
     * @param isMessage
     *            exception string is the message itself or a message key
     *            for a message stored in the exception message resource.
     */
    public KrbException(int returnCode, String message, boolean isMessage) {
        className = decodedStrings[5];
        if (isMessage) {
            this.message = message;
        } else {
            this.message = PropertyResource.getExceptionInstance().getString(
                    message);
        }
        this.returnCode = returnCode;
    }

    /**
     * Constructs a KrbException given an exception
     * message. The message is either the message itself or a message key
     * that is looked up in the exception message resource.
     * 
     * @param message
     *            exception message
     * @param isMessage
     *            exception string is the message itself or a message key
     *            for a message stored in the exception message resource.
     */
    public KrbException(String message, boolean isMessage) {
        className = decodedStrings[7];
        if (isMessage) {
            this.message = message;
        } else {
            this.message = PropertyResource.getExceptionInstance().getString(
                    message);
        }
    }

    /**
     * Constructs a KrbException given an exception message key and a
     * dictionary instance.
     * 
     * @param messageKey
     *            exception message key
     * @param values
     *            substitution values
     * @param exDictionary
     *            dictionary instance that has the key message
     */
    public KrbException(
            String messageKey,
            Object[] values,
            I18NResource exDictionary) {
        className = decodedStrings[3];
        if ((messageKey != null) && (exDictionary != null)) {
            if (values != null) {
                this.message = exDictionary.getFormattedString(messageKey, values);
            } else {
                this.message = exDictionary.getString(messageKey);
            }
        }
    }

    /**
     * Constructs a KrbException given a return code, an exception message key
     * and a dictionary instance.
     * 
     * @param returnCode
     *            return code value
     * @param messageKey
     *            exception message key
     * @param values
     *            substitution values
     * @param exDictionary
     *            dictionary instance that has the key message
     */
    public KrbException(
            int returnCode,
            String messageKey,
            Object[] values,
            I18NResource exDictionary) {
        this(messageKey, values, exDictionary);
        this.returnCode = returnCode;
    }

    /**
     * Constructs a KrbException given a returnCode, the name
     * of the class that processed the exception and a String
     * parameter that should be appended to the generic message.
     * 
     * @param className
     *            name of class the processes exception
     * @param returnCode
     *            return code value
     * @param param
     *            text appended to the message
     */
    protected KrbException(String className, int returnCode, String param) {

        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        StringBuffer msgBuf = new StringBuffer();
        msgBuf.append(this.message);
        msgBuf.append(" ");
        msgBuf.append(param);
        this.message = msgBuf.toString();
        this.returnCode = returnCode;
    }

    public KrbException(Throwable t) {
        super(t);
        className = decodedStrings[0];
    }

    /**
     * Returns the error portion of an exception. This value corresponds
     * to the Krb5 -specific constant that let you understand why
     * an exception was thrown.
     * 
     * @return a Krb5 return code
     */
    public int returnCode() {
        return returnCode;
    }

    /**
     * Returns the standard error portion of an exception as defined
     * by the exception message resource. This value is the
     * message that will describe in plain language the meaning of
     * the return code.
     * 
     * @return value of return code message.
     */
    public String returnCodeMessage() {
        return errorMessage(returnCode);
    }

    public static String errorMessage(
            int returnCode) {
        PropertyResource exDictionary = PropertyResource.getExceptionInstance();

        String key = Krb5.getErrorMessageKey(returnCode);

        if (key != null) {
            return exDictionary.getString(key);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        PropertyResource genDictionary = PropertyResource.getGeneralInstance();

        if (message != null) {
            return genDictionary.getFormattedString(decodedStrings[1],
                    new Object[] {
                            className, returnCode, message
                    });
        } else {
            return genDictionary.getFormattedString(decodedStrings[2],
                    new Object[] {
                            className, returnCode
                    });
        }

    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Returns the KRB error token associated with the exception. This
     * method might return a null.
     * 
     * @return error object
     */
    public com.ibm.security.krb5.internal.KRBError getError() {
        return krbError;
    }

    /**
     * Overrides Object.hashCode.
     */
    @Override
    public int hashCode() {
        int myHash = 17;
        int multiplier = 37;
        myHash = multiplier * myHash + returnCode;
        if (krbError != null) {
            myHash = multiplier * myHash + krbError.hashCode();
        }
        return myHash;
    }

    /**
     * Overrides Object.equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof KrbException == false) {
            return false;
        }
        KrbException that = (KrbException) object;
        if (this.returnCode != that.returnCode) {
            return false;
        }
        return this.krbError == null ? that.krbError == null : this.krbError.equals(that.krbError);
    }

    private static final String[] decodedStrings;
    // Decodes the string table.
    static {

        String[] strings = new String[9];
        String[] target = strings;
        int idx = 0;
        String str = "";
        int key = -1;
        l1: while (true) {

            int k = key;
            char[] data = str.toCharArray();
            int length = data.length;
            int pos = 0;
            int limit = length;
            char[] buffer = data;
            int state;
            if (length == 1)
                state = 0;
            else
                state = 1;
            while (true) {
                if (state == 0) {
                    char[] chars = buffer;
                    int index = pos;
                    while (true) {
                        char c = chars[index];
                        int temp;

                        switch (pos % 5) {
                        case 0:
                            temp = 13;
                            break;

                        case 1:
                            temp = 121;
                            break;

                        case 2:
                            temp = 124;
                            break;

                        case 3:
                            temp = 17;
                            break;

                        default:
                            temp = 91;
                            break;
                        }

                        chars[index] = (char) (c ^ temp);
                        pos++;
                        if (limit != 0)
                            break;
                        chars = buffer;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (k) {

                    case 0:
                        target[idx] = decoded;
                        target = strings;
                        idx = 2;
                        str = "";
                        key = 1;
                        continue l1;

                    case 1:
                        target[idx] = decoded;
                        target = strings;
                        idx = 3;
                        str = "";
                        key = 2;
                        continue l1;

                    case 2:
                        target[idx] = decoded;
                        target = strings;
                        idx = 4;
                        str = "";
                        key = 3;
                        continue l1;

                    case 3:
                        target[idx] = decoded;
                        target = strings;
                        idx = 5;
                        str = "";
                        key = 4;
                        continue l1;

                    case 4:
                        target[idx] = decoded;
                        target = strings;
                        idx = 6;
                        str = "";
                        key = 5;
                        continue l1;

                    case 5:
                        target[idx] = decoded;
                        target = strings;
                        idx = 7;
                        str = "";
                        key = 6;
                        continue l1;

                    case 6:
                        target[idx] = decoded;
                        target = strings;
                        idx = 8;
                        str = "";
                        key = 7;
                        continue l1;

                    case 7:
                        target[idx] = decoded;
                        decodedStrings = strings;
                        break l1;

                    default:
                        target[idx] = decoded;
                        target = strings;
                        idx = 1;
                        str = "";
                        key = 0;
                        continue l1;
                    }
                }
                state = 0;
            }
        }

    }
}
