/*
 * Stand-in for the parts of the phone where MicroEmulator 2.0.4 on this JDK differs (host side): a
 * class loader over the run's class path that loads MicroEmulator, the stand-ins and the MIDlet with
 * twelve classes mended as they are loaded:
 * - javax.microedition.lcdui.Displayable: removeCommand(null) does nothing, as MIDP 2.0 says
 *   (MicroEmulator throws a NullPointerException);
 * - javax.microedition.lcdui.TextField: setString(null) empties the field, as MIDP 2.0 says (the
 *   same NullPointerException);
 * - javax.microedition.lcdui.Canvas: setFullScreenMode keeps the normal mode, so the soft keys show
 *   and invoke the canvas's commands as on a phone (in full-screen mode MicroEmulator leaves them
 *   unreachable);
 * - javax.microedition.lcdui.Form: insert and delete move the index of the focused item with that
 *   item, as MIDP keeps a Form's current item while others come and go (MicroEmulator left the
 *   index, so after an item above the focused one came or went it took another item for the
 *   focused one: Down focused the next item without unfocusing it, and hideNotify, unfocusing only
 *   the first, left the last focused TextField the input method's listener, so the keys typed on
 *   the next screen went to the hidden form);
 * - org.microemu.device.impl.ui.CommandManager: updateCommands is synchronized, so commands added
 *   and removed from several threads at once no longer break its shared menu list (MIDP's LCDUI
 *   is thread-safe; MicroEmulator's command menu threw ArrayIndexOutOfBoundsException);
 * - org.microemu.device.impl.ui.DisplayableImplUI: addCommandUI, removeCommandUI and showNotify are
 *   synchronized, so a screen's command list does not change while the event thread walks it
 *   (NullPointerException in CommandManager.updateCommands); and removing a command the screen does
 *   not hold changes nothing, as MIDP says (MicroEmulator rebuilt its command menu each time, so a
 *   menu open on the screen could run another command than the one highlighted);
 * - org.microemu.device.impl.ui.CommandManager$1 (the command menu's listener): Select runs the
 *   command highlighted when it is pressed (MicroEmulator read the highlight after asking for the
 *   screen under the menu, and the event thread, showing that screen, could rebuild the menu first
 *   and move the highlight to its first entry);
 * - org.microemu.device.impl.ButtonDetaultDeviceKeyCodes: the Backspace key (the PC's BackSpace)
 *   has key code 8, as on a BlackBerry, which the MIDlet's canvas takes for its delete key
 *   (MicroEmulator gave it -8, which that canvas takes for Select, so BackSpace deleted nothing);
 * - org.microemu.device.j2se.J2SEInputMethod: buttonReleased ends the repeat of the held keys, so
 *   a key whose release reports another character than its press (Shift let go first: '@'
 *   released as '2') is no longer held for ever, with its next press taken for a repeat and lost
 *   in a TextField (capitals, '@' and ':' typed a second time);
 * - org.microemu.app.classloader.MIDletClassLoader: hands jdk.internal.reflect classes to the JDK as
 *   it does sun.reflect ones (their name before Java 9), so the MIDlet's Class.newInstance keeps
 *   working once the JDK generates its reflection accessors;
 * - org.microemu.util.RecordStoreImpl: a record store counts its opens, and closeRecordStore closes
 *   it only when called as many times as openRecordStore, as MIDP 2.0 says (MicroEmulator closed it
 *   on the first close, under every other holder of the store);
 * - org.microemu.app.util.FileRecordStoreManager: openRecordStore of a store that is open hands
 *   back the same object, as MIDP 2.0 says (MicroEmulator read a second copy from disk).
 * stubs.host.Phone runs inside it. mendSystemLoader puts the two command classes and the record
 * store, mended, into a JVM whose system class loader runs MicroEmulator (the job tests).
 */
package stubs.host;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

public final class PhoneClassLoader extends URLClassLoader {
    private static final String DISPLAYABLE = "javax.microedition.lcdui.Displayable";
    private static final String CANVAS = "javax.microedition.lcdui.Canvas";
    private static final String TEXT_FIELD = "javax.microedition.lcdui.TextField";
    private static final String FORM = "javax.microedition.lcdui.Form";
    private static final String COMMAND_MANAGER = "org.microemu.device.impl.ui.CommandManager";
    private static final String DISPLAYABLE_UI = "org.microemu.device.impl.ui.DisplayableImplUI";
    private static final String MIDLET_LOADER = "org.microemu.app.classloader.MIDletClassLoader";
    private static final String RECORD_STORE = "org.microemu.util.RecordStoreImpl";
    private static final String FILE_STORES = "org.microemu.app.util.FileRecordStoreManager";
    private static final String KEY_CODES = "org.microemu.device.impl.ButtonDetaultDeviceKeyCodes";
    private static final String INPUT_METHOD = "org.microemu.device.j2se.J2SEInputMethod";
    private static final String MENU_LISTENER = "org.microemu.device.impl.ui.CommandManager$1";
    private static final String OPEN_DESC = "(Ljava/lang/String;Z)Ljavax/microedition/rms/RecordStore;";
    private static boolean systemMended;

    PhoneClassLoader(URL[] urls) {
        super(urls, ClassLoader.getSystemClassLoader().getParent()); // the JDK only
    }

    /** A loader over the entries of java.class.path. */
    static PhoneClassLoader fromClassPath() throws IOException {
        String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) urls[i] = Paths.get(parts[i]).toUri().toURL();
        return new PhoneClassLoader(urls);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (!name.equals(DISPLAYABLE) && !name.equals(CANVAS) && !name.equals(TEXT_FIELD) && !name.equals(COMMAND_MANAGER)
            && !name.equals(DISPLAYABLE_UI) && !name.equals(MIDLET_LOADER) && !name.equals(RECORD_STORE) && !name.equals(FILE_STORES)
            && !name.equals(KEY_CODES) && !name.equals(INPUT_METHOD) && !name.equals(MENU_LISTENER) && !name.equals(FORM)) {
            return super.findClass(name);
        }
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ByteArrayOutputStream buf = readAll(in);
            byte[] mended = name.equals(DISPLAYABLE) ? mend(buf.toByteArray(), "removeCommand", "(Ljavax/microedition/lcdui/Command;)V", 0)
                : name.equals(CANVAS) ? mend(buf.toByteArray(), "setFullScreenMode", "(Z)V", 1)
                : name.equals(TEXT_FIELD) ? mend(buf.toByteArray(), "setString", "(Ljava/lang/String;)V", 3)
                : name.equals(FORM) ? mend(mend(buf.toByteArray(), "insert", "(ILjavax/microedition/lcdui/Item;)V", 12), "delete", "(I)V", 12)
                : name.equals(COMMAND_MANAGER) || name.equals(DISPLAYABLE_UI) ? synchronizedCommands(buf.toByteArray())
                : name.equals(RECORD_STORE) ? countedOpens(buf.toByteArray())
                : name.equals(FILE_STORES) ? mend(mend(buf.toByteArray(), "openRecordStore", OPEN_DESC, 4), "openRecordStore", OPEN_DESC, 8)
                : name.equals(KEY_CODES) ? mend(buf.toByteArray(), "<clinit>", "()V", 9)
                : name.equals(INPUT_METHOD) ? mend(buf.toByteArray(), "buttonReleased", "(Lorg/microemu/device/j2se/J2SEButton;C)V", 10)
                : name.equals(MENU_LISTENER) ? mend(buf.toByteArray(), "commandAction", "(Ljavax/microedition/lcdui/Command;Ljavax/microedition/lcdui/Displayable;)V", 11)
                : mend(buf.toByteArray(), "classLoadByParent", "(Ljava/lang/String;)Z", 2);
            return defineClass(name, mended, 0, mended.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static ByteArrayOutputStream readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf;
    }

    /**
     * CommandManager.updateCommands, DisplayableImplUI's addCommandUI, removeCommandUI and showNotify
     * synchronized; removeCommandUI returns at once for a command the screen does not hold.
     */
    private static byte[] synchronizedCommands(byte[] classFile) {
        byte[] b = mend(classFile, "updateCommands", "(Ljava/util/Vector;)V", 4);
        b = mend(b, "addCommandUI", "(Lorg/microemu/device/ui/CommandUI;)V", 4);
        b = mend(b, "removeCommandUI", "(Lorg/microemu/device/ui/CommandUI;)V", 4);
        b = mend(b, "removeCommandUI", "(Lorg/microemu/device/ui/CommandUI;)V", 5);
        return mend(b, "showNotify", "()V", 4);
    }

    /**
     * RecordStoreImpl with a count of opens (a field "opens"): setOpen(true) raises it, setOpen(false)
     * clears it, and closeRecordStore of an open store lowers it and returns while it stays above
     * zero; both synchronized.
     */
    private static byte[] countedOpens(byte[] classFile) {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(classFile).accept(new ClassAdapter(w) {
            @Override
            public void visitEnd() {
                super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_TRANSIENT, "opens", "I", null, null).visitEnd();
                super.visitEnd();
            }
        }, 0);
        byte[] b = mend(w.toByteArray(), "setOpen", "(Z)V", 4);
        b = mend(b, "setOpen", "(Z)V", 6);
        b = mend(b, "closeRecordStore", "()V", 4);
        return mend(b, "closeRecordStore", "()V", 7);
    }

    /**
     * Defines CommandManager, DisplayableImplUI and RecordStoreImpl, mended as here, in the system
     * class loader, for a JVM that runs MicroEmulator from there; call before MicroEmulator loads
     * them (HeadlessRms does, first). Later calls do nothing.
     */
    public static synchronized void mendSystemLoader() throws Exception {
        if (systemMended) return;
        systemMended = true;
        ClassLoader system = ClassLoader.getSystemClassLoader();
        MethodHandles.Lookup ui = MethodHandles.privateLookupIn(
            Class.forName("org.microemu.device.impl.ui.CommandImplUI", false, system), MethodHandles.lookup());
        for (String name : new String[] {COMMAND_MANAGER, DISPLAYABLE_UI}) {
            try (InputStream in = system.getResourceAsStream(name.replace('.', '/') + ".class")) {
                ui.defineClass(synchronizedCommands(readAll(in).toByteArray()));
            }
        }
        try (InputStream in = system.getResourceAsStream(RECORD_STORE.replace('.', '/') + ".class")) {
            MethodHandles.privateLookupIn(Class.forName("org.microemu.util.ThreadUtils", false, system), MethodHandles.lookup())
                .defineClass(countedOpens(readAll(in).toByteArray()));
        }
    }

    /**
     * Puts a first statement into the method: kind 0 "if (arg == null) return;" (removeCommand),
     * 1 "arg = false;" (setFullScreenMode), 2 "if (name.startsWith("jdk.internal.reflect."))
     * return true;" (classLoadByParent), 3 "if (arg == null) arg = "";" (setString); kind 4 makes
     * the method synchronized (updateCommands); kind 5 "if (!commands.contains(arg)) return;"
     * (removeCommandUI); kind 6 "opens = arg ? opens + 1 : 0;" (setOpen); kind 7 "if (open &&
     * --opens > 0) return;" (closeRecordStore); kind 8 "RecordStoreImpl s = testOpenRecordStores.get(
     * recordStoreName2FileName(arg)); if (s != null && s.isOpen()) { s.setOpen(true); return s; }"
     * (FileRecordStoreManager.openRecordStore); kind 9 puts no statement but makes the constant -8 an
     * 8 (ButtonDetaultDeviceKeyCodes' static init: the Backspace key's code); kind 10
     * "repeatModeKeyCodes.clear();" (J2SEInputMethod.buttonReleased); kind 11 "int index =
     * menuList.getSelectedIndex();" and the method's own getSelectedIndex() answers that index
     * (CommandManager's menu listener, commandAction); kind 12 puts "if (arg <= focusItemIndex)
     * focusItemIndex += 1;" (insert) or "-= 1" (delete) before the method's return (Form).
     */
    static byte[] mend(byte[] classFile, final String method, final String desc, final int kind) {
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(classFile).accept(new ClassAdapter(w) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String d, String sig, String[] ex) {
                boolean hit = name.equals(method) && d.equals(desc);
                MethodVisitor mv = super.visitMethod(hit && kind == 4 ? access | Opcodes.ACC_SYNCHRONIZED : access, name, d, sig, ex);
                if (!hit || kind == 4) return mv;
                return new MethodAdapter(mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        Label go = new Label();
                        if (kind == 9 || kind == 12) return;
                        if (kind >= 10) {
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            if (kind == 10) {
                                super.visitFieldInsn(Opcodes.GETFIELD, "org/microemu/device/j2se/J2SEInputMethod", "repeatModeKeyCodes", "Ljava/util/List;");
                                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/List", "clear", "()V");
                                return;
                            }
                            String manager = "org/microemu/device/impl/ui/CommandManager";
                            super.visitFieldInsn(Opcodes.GETFIELD, manager + "$1", "this$0", "L" + manager + ";");
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, manager, "access$000", "(L" + manager + ";)Ljavax/microedition/lcdui/List;");
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "javax/microedition/lcdui/List", "getSelectedIndex", "()I");
                            super.visitVarInsn(Opcodes.ISTORE, 3);
                            return;
                        }
                        if (kind == 1) {
                            super.visitInsn(Opcodes.ICONST_0);
                            super.visitVarInsn(Opcodes.ISTORE, 1);
                            return;
                        }
                        if (kind >= 6) {
                            counts(go);
                            super.visitLabel(go);
                            return;
                        }
                        if (kind == 5) {
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, "org/microemu/device/impl/ui/DisplayableImplUI", "commands", "Ljava/util/Vector;");
                        }
                        super.visitVarInsn(Opcodes.ALOAD, 1);
                        if (kind == 5) {
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Vector", "contains", "(Ljava/lang/Object;)Z");
                            super.visitJumpInsn(Opcodes.IFNE, go);
                            super.visitInsn(Opcodes.RETURN);
                        } else if (kind == 2) {
                            super.visitLdcInsn("jdk.internal.reflect.");
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
                            super.visitJumpInsn(Opcodes.IFEQ, go);
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitInsn(Opcodes.IRETURN);
                        } else if (kind == 3) {
                            super.visitJumpInsn(Opcodes.IFNONNULL, go);
                            super.visitLdcInsn("");
                            super.visitVarInsn(Opcodes.ASTORE, 1);
                        } else {
                            super.visitJumpInsn(Opcodes.IFNONNULL, go);
                            super.visitInsn(Opcodes.RETURN);
                        }
                        super.visitLabel(go);
                    }

                    @Override
                    public void visitInsn(int opcode) {
                        if (kind == 12 && opcode == Opcodes.RETURN) {
                            Label keep = new Label();
                            String form = "javax/microedition/lcdui/Form";
                            super.visitVarInsn(Opcodes.ILOAD, 1);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, form, "focusItemIndex", "I");
                            super.visitJumpInsn(Opcodes.IF_ICMPGT, keep);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitInsn(Opcodes.DUP);
                            super.visitFieldInsn(Opcodes.GETFIELD, form, "focusItemIndex", "I");
                            super.visitInsn(method.equals("insert") ? Opcodes.ICONST_1 : Opcodes.ICONST_M1);
                            super.visitInsn(Opcodes.IADD);
                            super.visitFieldInsn(Opcodes.PUTFIELD, form, "focusItemIndex", "I");
                            super.visitLabel(keep);
                        }
                        super.visitInsn(opcode);
                    }

                    @Override
                    public void visitIntInsn(int opcode, int operand) {
                        super.visitIntInsn(opcode, kind == 9 && operand == -8 ? 8 : operand);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String d) {
                        if (kind != 11 || !name.equals("getSelectedIndex")) {
                            super.visitMethodInsn(opcode, owner, name, d);
                            return;
                        }
                        super.visitInsn(Opcodes.POP);
                        super.visitVarInsn(Opcodes.ILOAD, 3);
                    }

                    private void counts(Label go) {
                        String store = "org/microemu/util/RecordStoreImpl";
                        if (kind == 6) {
                            Label clear = new Label();
                            super.visitVarInsn(Opcodes.ILOAD, 1);
                            super.visitJumpInsn(Opcodes.IFEQ, clear);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, store, "opens", "I");
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitInsn(Opcodes.IADD);
                            super.visitFieldInsn(Opcodes.PUTFIELD, store, "opens", "I");
                            super.visitJumpInsn(Opcodes.GOTO, go);
                            super.visitLabel(clear);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitInsn(Opcodes.ICONST_0);
                            super.visitFieldInsn(Opcodes.PUTFIELD, store, "opens", "I");
                        } else if (kind == 7) {
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, store, "open", "Z");
                            super.visitJumpInsn(Opcodes.IFEQ, go);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, store, "opens", "I");
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitInsn(Opcodes.ISUB);
                            super.visitFieldInsn(Opcodes.PUTFIELD, store, "opens", "I");
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, store, "opens", "I");
                            super.visitJumpInsn(Opcodes.IFLE, go);
                            super.visitInsn(Opcodes.RETURN);
                        } else {
                            Label none = new Label();
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitFieldInsn(Opcodes.GETFIELD, "org/microemu/app/util/FileRecordStoreManager", "testOpenRecordStores", "Ljava/util/Hashtable;");
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "org/microemu/app/util/FileRecordStoreManager", "recordStoreName2FileName", "(Ljava/lang/String;)Ljava/lang/String;");
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Hashtable", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
                            super.visitTypeInsn(Opcodes.CHECKCAST, store);
                            super.visitInsn(Opcodes.DUP);
                            super.visitJumpInsn(Opcodes.IFNULL, none);
                            super.visitInsn(Opcodes.DUP);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, store, "isOpen", "()Z");
                            super.visitJumpInsn(Opcodes.IFEQ, none);
                            super.visitInsn(Opcodes.DUP);
                            super.visitInsn(Opcodes.ICONST_1);
                            super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, store, "setOpen", "(Z)V");
                            super.visitInsn(Opcodes.ARETURN);
                            super.visitLabel(none);
                            super.visitInsn(Opcodes.POP);
                        }
                    }
                };
            }
        }, 0);
        return w.toByteArray();
    }
}
