// Stand-in for the Bramble monitor's side of the IPC wire format (package stubs.monitor, desktop
// run/test classpath only). Reads and writes what the client's com.melreno.bramble.monitor.api
// Serializer writes: a type byte, then the value; a message is type 4, its class name, the int 120,
// then its fields in the order its serialize() writes them (base class fields first).
package stubs.monitor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes tagged values on data streams: read takes a leading type byte and, for type 4,
 * a class name and an int, then reads each field according to the layout letters stored for the
 * short class name, recursing through read for vector elements. write does the reverse for null,
 * Integer, String, Obj, List and Boolean, rebuilding the full class name from API plus a prefix
 * chosen by the type. toBytes gathers one such write into a byte array. An Obj is written field by
 * field from its layout, so its f array must hold one value per layout letter, of the type that
 * letter casts to.
 */
final class Wire {
    static final String API = "com.melreno.bramble.monitor.api.";

    /**
     * Field layouts, read off the client's message classes. I int, S UTF, L long (a Date), Z boolean,
     * B byte array, V vector. Message writes the handle (I), Response adds the status text (S),
     * Update adds the source id and reference count (II).
     */
    private static final Map<String, String> LAYOUTS = new HashMap<>();

    static {
        String[][] l = {
            {"messages.AddListener", "IIIS"}, {"messages.RemoveListener", "IIIS"},
            {"messages.Authenticate", "ISSB"}, {"messages.ChangesSince", "ILI"},
            {"messages.ChannelInitialisationRequest", "IV"}, {"messages.ChannelTerminationRequest", "I"},
            {"messages.Connect", "IISIS"}, {"messages.Disconnect", "IISIS"},
            {"messages.RegisterSink", "IIS"}, {"messages.DeregisterSink", "IIS"},
            {"messages.RegisterSource", "IIS"}, {"messages.DeregisterSource", "IIS"},
            {"messages.GetSinks", "I"}, {"messages.GetSources", "I"},
            {"messages.UpdateInt", "IIII"}, {"messages.UpdateBoolean", "IIIZ"}, {"messages.UpdateString", "IIIS"},
            {"messages.ServerShuttingDown", "I"}, {"messages.Ack", "IS"},
            {"messages.ChannelInitialisationSuccess", "IS"},
            {"messages.VectorOfObservableIds", "ISV"}, {"messages.VectorOfObserverIds", "ISV"},
            {"messages.ChangesSinceStarted", "ISLI"}, {"messages.ChangesSinceUnavailable", "ISLI"},
            {"messages.VectorOfChangeRecords", "ISIV"},
            {"changesSince.ChangeRecord", "SI"}};
        for (String[] e : l) {
            LAYOUTS.put(e[0].substring(e[0].indexOf('.') + 1), e[1]);
        }
    }

    /** A message (or other API object): its short class name and its fields in wire order. */
    static final class Obj {
        final String type;
        final Object[] f;

        Obj(String type, Object... f) {
            this.type = type;
            this.f = f;
        }

        int i(int n) {
            return (Integer) f[n];
        }

        String s(int n) {
            return (String) f[n];
        }

        public String toString() {
            return type + Arrays.deepToString(f);
        }
    }

    static Object read(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return in.readInt();
            case 2: return in.readByte();
            case 3: return in.readUTF();
            case 4: return readObj(in);
            case 5: {
                int n = in.readInt();
                List<Object> v = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    v.add(read(in));
                }
                return v;
            }
            case 7: return new Date(in.readLong());
            case 8: return in.readLong();
            case 9: return in.readBoolean();
            case 16: return bytes(in);
            default: throw new IOException("unexpected type " + tag);
        }
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static Obj readObj(DataInputStream in) throws IOException {
        String cls = in.readUTF();
        in.readInt(); // the 120 written after the class name
        String type = cls.startsWith(API) ? cls.substring(cls.lastIndexOf('.') + 1) : cls;
        String layout = LAYOUTS.get(type);
        if (layout == null) {
            throw new IOException("unknown class " + cls);
        }
        Object[] f = new Object[layout.length()];
        for (int i = 0; i < f.length; i++) {
            switch (layout.charAt(i)) {
                case 'I': f[i] = in.readInt(); break;
                case 'S': f[i] = in.readUTF(); break;
                case 'L': f[i] = new Date(in.readLong()); break;
                case 'Z': f[i] = in.readBoolean(); break;
                case 'B': f[i] = bytes(in); break;
                default: {
                    int n = in.readInt();
                    List<Object> v = new ArrayList<>();
                    for (int k = 0; k < n; k++) {
                        v.add(read(in));
                    }
                    f[i] = v;
                }
            }
        }
        return new Obj(type, f);
    }

    static byte[] toBytes(Obj o) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        write(new DataOutputStream(b), o);
        return b.toByteArray();
    }

    private static void write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) v);
        } else if (v instanceof String) {
            out.writeByte(3);
            out.writeUTF((String) v);
        } else if (v instanceof Obj) {
            Obj o = (Obj) v;
            String prefix = o.type.equals("ChangeRecord") ? "changesSince." : "messages.";
            out.writeByte(4);
            out.writeUTF(API + prefix + o.type);
            out.writeInt(120);
            String layout = LAYOUTS.get(o.type);
            for (int i = 0; i < layout.length(); i++) {
                Object x = o.f[i];
                switch (layout.charAt(i)) {
                    case 'I': out.writeInt((Integer) x); break;
                    case 'S': out.writeUTF((String) x); break;
                    case 'L': out.writeLong(((Date) x).getTime()); break;
                    case 'Z': out.writeBoolean((Boolean) x); break;
                    case 'B': out.writeInt(((byte[]) x).length); out.write((byte[]) x); break;
                    default: vector(out, (List<?>) x);
                }
            }
        } else if (v instanceof List) {
            out.writeByte(5);
            vector(out, (List<?>) v);
        } else if (v instanceof Boolean) {
            out.writeByte(9);
            out.writeBoolean((Boolean) v);
        } else {
            throw new IOException("cannot write " + v.getClass());
        }
    }

    private static void vector(DataOutputStream out, List<?> v) throws IOException {
        out.writeInt(v.size());
        for (Object x : v) {
            write(out, x);
        }
    }
}
