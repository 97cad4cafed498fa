/*
 * Runs the client side of a card-payment exchange over streams that are already connected to the
 * payment server. run() polls the input on its own thread, and processPacket() copies each reply's
 * fields into nonce, statusId, transactionId and paymentStatus. The reply's packet type then
 * decides the next step: answer with sendNonceResponse(), send sendPaymentRequest(), or finish.
 * Requests are built in writeBuffer with PaymentPacket. Every ending, success or failure, writes a
 * recharge-history row through DataHelper, sends a payment_result broadcast on
 * credit_card_intent_filter and calls stop(). setCredentials, setContext (given an Activity) and
 * setPaymentDetails need to be called before the thread starts, because the replies and failure
 * paths use them.
 */
package com.elvalio.itelmobiledialer.authorizeNet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.GroupRecord;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CardPaymentClient implements Runnable {
    /**
     * The card, amount and billing values are static, so every instance shares them; a
     * setPaymentDetails call on any instance replaces what all instances send.
     */
    private static String amount;
    private static String cvv;
    private static String cardNumber;
    private static String expiryDate;
    /**
     * run() checks this once per pass; stop() clears it, so the loop ends after the pass in
     * progress.
     */
    private boolean running = true;
    private String serverHost = null;
    byte[] readBuffer = null;
    byte[] writeBuffer = null;
    /**
     * These reply values are filled by processPacket and kept across packets, so a packet that
     * omits a field reuses the earlier value. Because statusId starts at "0", a type 523 packet
     * with no status field is treated as a failure.
     */
    String nonce = null;
    String statusId = "0";
    String transactionId = null;
    String paymentStatus = null;
    String loginUser = null;
    String loginPassword = null;
    private static String firstName;
    private static String lastName;
    private static String street;
    private static String city;
    private static String state;
    private static String zipCode;
    private static String email;
    private static String countryCode;
    Context context = null;

    private DataInputStream input;
    private DataOutputStream output;

    /**
     * Both buffers are 1024 bytes, which bounds the size of any packet read or written here.
     */
    public CardPaymentClient(DataInputStream is, DataOutputStream os) {
        input = is;
        output = os;
        readBuffer = new byte[1024];
        writeBuffer = new byte[1024];
    }

    public void setServerHost(String host) {
        serverHost = host;
    }

    public void setCredentials(String username, String password) {
        loginUser = username;
        loginPassword = password;
    }

    public void setContext(Context c) {
        context = c;
    }

    /**
     * Polls every 100 ms until stop(). Once at least four bytes (one full header) are available,
     * it reads everything available in a single call and parses it as one packet.
     */
    public void run() {
        while (running) {
            try {
                int len = input.available();
                if (len >= 4) {
                    if (input == null) {
                        System.out.println("cardd Input stream null");
                    }
                    input.read(readBuffer, 0, len);
                    processPacket(readBuffer);
                } else {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // Any exception from reading, parsing or sending a reply ends the exchange as a
                // failed recharge. Here the history row and the result-0 broadcast run on this
                // worker thread, while the 523 paths post theirs to the UI thread.
                System.out.println("cardd" + e.toString());
                // store the failed recharge in the history
                GroupRecord record = new GroupRecord();
                // Every outcome uses the same history row layout: groupId holds the amount,
                // creator is 2, member is 1 for failure and 0 for success, and groupName is the
                // current time in milliseconds as text.
                record.groupId = amount;
                record.creator = 2;
                record.member = 1;
                record.groupName = "" + System.currentTimeMillis();
                DataHelper.getInstance(context).insertRechargeHistory(record);

                sendResultBroadcast(0);
                stop();
            }
        }
    }

    /**
     * Closing the streams makes a blocked or later read throw. Errors from close are ignored, so
     * calling stop() more than once is harmless.
     */
    public void stop() {
        running = false;

        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The city and state parameters shadow the static fields of the same name, which is why those
     * two assignments are qualified with the class name.
     */
    public void setPaymentDetails(String amt, String cardNum, String cv, String exp, String fName, String lName, String str, String city, String state, String zip, String country, String em) {
        amount = amt;
        cvv = cv;
        cardNumber = cardNum;
        expiryDate = exp;
        firstName = fName;
        lastName = lName;
        street = str;
        CardPaymentClient.city = city;
        CardPaymentClient.state = state;
        zipCode = zip;
        countryCode = country;
        email = em;
    }

    /**
     * Answers packet type 3083. It builds packet 269 carrying the login, a digest from AuthDigest
     * over the user, the password and the nonce just received, the nonce itself, then the card,
     * currency, expiry, CVV, amount and billing fields, and sends exactly the bytes written.
     */
    public void sendNonceResponse() {
        System.out.println("carddReceived nonce from server : " + nonce);
        String currency = "USD";
        // Uses SIPProvider.currencyCode only when it is non-null and non-empty; otherwise the
        // currency is "USD".
        if (SIPProvider.currencyCode != null && SIPProvider.currencyCode.length() > 0) {
            currency = SIPProvider.currencyCode;
        }

        // Each writeStringField call appends after the length stored in the header and returns the
        // new total, so only the last offset matters for the write. A null field throws
        // NullPointerException before the try block, and run() then handles it as a failure.
        int offset = PaymentPacket.writeHeader(writeBuffer, 269);
        offset = PaymentPacket.writeStringField(1536, loginUser, writeBuffer);
        offset = PaymentPacket.writeStringField(1543, AuthDigest.compute(loginUser, loginPassword, nonce), writeBuffer);
        offset = PaymentPacket.writeStringField(1544, nonce, writeBuffer);
        offset = PaymentPacket.writeStringField(775, cardNumber, writeBuffer);
        offset = PaymentPacket.writeStringField(1552, currency, writeBuffer);
        offset = PaymentPacket.writeStringField(785, expiryDate, writeBuffer);
        offset = PaymentPacket.writeStringField(772, cvv, writeBuffer);
        offset = PaymentPacket.writeStringField(1545, amount, writeBuffer);
        offset = PaymentPacket.writeStringField(4097, firstName, writeBuffer);
        offset = PaymentPacket.writeStringField(4098, lastName, writeBuffer);
        offset = PaymentPacket.writeStringField(4099, street, writeBuffer);
        offset = PaymentPacket.writeStringField(4100, city, writeBuffer);
        offset = PaymentPacket.writeStringField(4101, state, writeBuffer);
        offset = PaymentPacket.writeStringField(4102, zipCode, writeBuffer);
        offset = PaymentPacket.writeStringField(4103, countryCode, writeBuffer);
        offset = PaymentPacket.writeStringField(805, email, writeBuffer);
        System.out.println("firstname = " + firstName);
        System.out.println("lastname = " + lastName);
        System.out.println("street = " + street);
        System.out.println("city = " + city);
        System.out.println("state = " + state);
        System.out.println("zip = " + zipCode);
        System.out.println("countrycode = " + countryCode);
        System.out.println("email = " + email);
        offset = PaymentPacket.writeStringField(803, "abc", writeBuffer);
        try {
            output.write(writeBuffer, 0, offset);
            output.flush();
        } catch (Exception e) {
            System.out.println("cardd" + e.toString());
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "NONCE_RESPONSE Unexpected Error Occured. Please Try Later", Toast.LENGTH_LONG).show();
                }
            });
            // store the failed recharge in the history
            GroupRecord record = new GroupRecord();
            record.groupId = amount;
            record.creator = 2;
            record.member = 1;
            record.groupName = "" + System.currentTimeMillis();
            DataHelper.getInstance(context).insertRechargeHistory(record);

            sendResultBroadcast(0);
            stop();
        }
    }

    /**
     * Builds packet 267 with the login, the digest, the nonce and the transactionId from earlier
     * replies. It is sent after packet 522, and again after any 523 whose status is neither "1"
     * nor "0".
     */
    public void sendPaymentRequest() {
        System.out.println("cardd Transaction ID : " + transactionId);
        System.out.println("cardd Nonce : " + nonce);
        System.out.println("cardd Status response : " + paymentStatus);
        int offset = PaymentPacket.writeHeader(writeBuffer, 267);
        offset = PaymentPacket.writeStringField(1536, loginUser, writeBuffer);
        offset = PaymentPacket.writeStringField(1543, AuthDigest.compute(loginUser, loginPassword, nonce), writeBuffer);
        offset = PaymentPacket.writeStringField(1544, nonce, writeBuffer);
        offset = PaymentPacket.writeStringField(801, transactionId, writeBuffer);
        try {
            output.write(writeBuffer, 0, offset);
            output.flush();
        } catch (Exception e) {
            System.out.println("cardd " + e.toString());
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "PAYMENT_RESPONSE Unexpected Error Occured. Please Try Later", Toast.LENGTH_LONG).show();
                }
            });

            // store the failed recharge in the history
            GroupRecord record = new GroupRecord();
            record.groupId = amount;
            record.creator = 2;
            record.member = 1;
            record.groupName = "" + System.currentTimeMillis();
            DataHelper.getInstance(context).insertRechargeHistory(record);

            sendResultBroadcast(0);
            stop();
        }
    }

    /**
     * Parses one packet. Bytes 0-1 hold the type and bytes 2-3 the total length including the
     * 4-byte header; fields of a 2-byte type, a 2-byte length and text follow until the offset
     * reaches that length. Example: length 10 followed by 0x06 0x08 0x00 0x02 'a' 'b' sets nonce
     * to "ab" and stops at offset 10.
     */
    public void processPacket(byte[] buffer) {
        int packetType = PaymentPacket.readUint16(buffer, 0);
        int packetLen = PaymentPacket.readUint16(buffer, 2);
        int currentOffset = 4;
        while (currentOffset < packetLen) {
            int messageType = PaymentPacket.readUint16(buffer, currentOffset);
            currentOffset += 2;
            int messageLen = PaymentPacket.readUint16(buffer, currentOffset);
            currentOffset += 2;
            // The text is decoded with the platform default charset. messageLen must stay inside
            // readBuffer, or the constructor throws and run() treats the exchange as failed.
            String messageText = new String(buffer, currentOffset, messageLen);
            switch (messageType) {
                case 1544:
                    nonce = messageText;
                    System.out.println("cardd" + nonce);
                    break;
                case 791:
                    statusId = messageText;
                    System.out.println("cardd" + statusId);
                    break;
                case 801:
                    transactionId = messageText;
                    System.out.println("cardd" + transactionId);
                    break;
                case 1564:
                    paymentStatus = messageText;
                    System.out.println("cardd" + paymentStatus);
                    break;
            }
            // Unrecognised field types are skipped by their own length, so new fields do not upset
            // parsing.
            currentOffset += messageLen;
        }

        // Fields are parsed before this dispatch, so the reply methods already see the nonce or
        // transactionId that arrived in this same packet.
        if (packetType == 3083) {
            sendNonceResponse();
        } else if (packetType == 522) {
            sendPaymentRequest();
        } else if (packetType == 523) {
            System.out.println("cardd Status ID  : " + statusId);
            System.out.println("cardd Payment response : " + paymentStatus);
            System.out.println("transactionID " + transactionId);
            // Status "1" is success and "0" is failure; any other value sends the payment request
            // again and waits for another 523.
            if (statusId.equals("1")) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Congrats Pay With Card is Successfull!", Toast.LENGTH_LONG).show();


                        // store the successful recharge in the history
                        GroupRecord record = new GroupRecord();
                        record.groupId = amount;
                        record.creator = 2;
                        record.member = 0;
                        record.groupName = "" + System.currentTimeMillis();
                        DataHelper.getInstance(context).insertRechargeHistory(record);

                        // send broadcast
                        Intent resultIntent = new Intent("credit_card_intent_filter");
                        resultIntent.putExtra("payment_result", 1);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    }
                });
                System.out.println("cardd PayWithCardSuccess");
                stop();
            } else if (statusId.equals("0")) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Sorry! Pay With Card has failed!", Toast.LENGTH_LONG).show();


                        // store the failed recharge in the history
                        GroupRecord record = new GroupRecord();
                        record.groupId = amount;
                        record.creator = 2;
                        record.member = 1;
                        record.groupName = "" + System.currentTimeMillis();
                        DataHelper.getInstance(context).insertRechargeHistory(record);

                        Intent resultIntent = new Intent("credit_card_intent_filter");
                        resultIntent.putExtra("payment_result", 0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
                    }
                });
                System.out.println("cardd PayWithCardFAILED");
                stop();
            } else {
                sendPaymentRequest();
            }
        }
    }

    /**
     * Sends the same broadcast the 523 paths send. CreditCardActivity's receiver closes its
     * progress dialog when it arrives.
     */
    private void sendResultBroadcast(int result) {
        Intent resultIntent = new Intent("credit_card_intent_filter");
        resultIntent.putExtra("payment_result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
    }
}
