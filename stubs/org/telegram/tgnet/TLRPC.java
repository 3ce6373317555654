// Plain stand-in for the host app's TLRPC: the few objects the project reads, with a simple
// blob format for Message (its constructor int, then its fields).
package org.telegram.tgnet;

public class TLRPC {

    public static class Message {
        public static final int constructor = 0x4d534731;

        public int id;
        public long dialog_id;
        public int date;
        public boolean out;
        public String message;
        public boolean voiceTranscriptionOpen;
        public String voiceTranscription;

        /** Returns null (or throws, if exception) for an unknown constructor. */
        public static Message TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            // The real Message has many constructors, each with its own layout and flag-gated
            // fields. This stub knows one constructor with a fixed field order.
            if (constructor != Message.constructor) {
                if (exception) {
                    throw new RuntimeException(String.format("can't parse magic %x in Message", constructor));
                }
                return null;
            }
            Message result = new Message();
            result.readParams(stream, exception);
            return result;
        }

        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt32(exception);
            dialog_id = stream.readInt64(exception);
            date = stream.readInt32(exception);
            out = stream.readBool(exception);
            message = stream.readString(exception);
            voiceTranscriptionOpen = stream.readBool(exception);
            voiceTranscription = stream.readString(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt64(dialog_id);
            stream.writeInt32(date);
            stream.writeBool(out);
            stream.writeString(message);
            stream.writeBool(voiceTranscriptionOpen);
            stream.writeString(voiceTranscription);
        }
    }

    public static class User {
        public long id;
        public String first_name;
        public String phone;
    }

    public static class Chat {
        public long id;
        public String title;
    }

    public static class Dialog {
        public long id;
    }

    public static class TL_forumTopic {
        public int id;
        public String title;
    }
}
