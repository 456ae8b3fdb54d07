// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
// The in-memory PIM that PIM.getInstance() answers: one contact list "Contacts" and one event list
// "Calendar". Each list keeps its committed items and categories for the life of the JVM; every
// openPIMList gives a new view on the same store, and items() hands out copies, so a change shows
// in the list only after commit(), as on the phone. commit() gives a new item its UID. When the
// record stores are files (MicroEmulator's --rms file), each list is kept in a file beside them,
// <MicroEmulator's config path, ~/.microemulator>/pim/<list name>, as a phone keeps its address book.
package javax.microedition.pim;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.util.FileRecordStoreManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final class MemoryPIM extends PIM {
    private static final int LIST_CLOSED = 2, LIST_NOT_ACCESSIBLE = 3, FEATURE_NOT_SUPPORTED = 0;

    // {field id, data type}. The JSR-75 standard fields, plus the BlackBerry extended ones the client
    // reads and writes: event 20000927 attendees (several strings), 20000928 all-day, 20000929
    // free/busy; contact 20000932 a string. REVISION (contact 114, event 105) is kept by the phone
    // itself and this stand-in keeps no modification times, so neither list offers it.
    private static final int[][] CONTACT_FIELDS = {
        {100, PIMItem.STRING_ARRAY}, {101, PIMItem.DATE}, {102, PIMItem.INT}, {103, PIMItem.STRING},
        {104, PIMItem.STRING}, {105, PIMItem.STRING}, {106, PIMItem.STRING_ARRAY}, {107, PIMItem.STRING},
        {108, PIMItem.STRING}, {109, PIMItem.STRING}, {110, PIMItem.BINARY}, {111, PIMItem.STRING},
        {112, PIMItem.BINARY}, {113, PIMItem.STRING}, {115, PIMItem.STRING}, {116, PIMItem.STRING},
        {117, PIMItem.STRING}, {118, PIMItem.STRING}, {20000932, PIMItem.STRING}};
    private static final int[][] EVENT_FIELDS = {
        {100, PIMItem.INT}, {101, PIMItem.INT}, {102, PIMItem.DATE}, {103, PIMItem.STRING},
        {104, PIMItem.STRING}, {106, PIMItem.DATE}, {107, PIMItem.STRING}, {108, PIMItem.STRING},
        {20000927, PIMItem.STRING}, {20000928, PIMItem.BOOLEAN}, {20000929, PIMItem.INT}};
    // Contact attributes: ADDR and EMAIL take HOME 8, OTHER 32, PREFERRED 128, WORK 512; TEL takes
    // all ten standard bits (ASST 1 ... WORK 512) and the BlackBerry HOME2 0x1000000 and WORK2 0x2000000.
    private static final int ADDR_EMAIL_ATTRS = 8 | 32 | 128 | 512;
    private static final int TEL_ATTRS = 0x3FF | 0x1000000 | 0x2000000;

    /** The committed items and categories of one named list, shared by all its open views. */
    static final class Store implements Serializable {
        transient File file; // null: in memory only
        final int type;
        final String name;
        final List<Item> items = new ArrayList<>();
        final List<String> categories = new ArrayList<>();
        int nextId = 1;

        Store(int type, String name) {
            this.type = type;
            this.name = name;
        }

        /** Writes the list to its file, if it has one (called with the store's lock held). */
        void save() throws PIMException {
            if (file == null) {
                return;
            }
            File tmp = new File(file.getPath() + ".tmp");
            try {
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(tmp.toPath()))) {
                    out.writeObject(this);
                }
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new PIMException("cannot write " + file + ": " + e);
            }
        }
    }

    private final Map<Integer, Map<String, Store>> lists = new HashMap<>();

    MemoryPIM() {
        addList(CONTACT_LIST, "Contacts");
        addList(EVENT_LIST, "Calendar");
    }

    private void addList(int type, String name) {
        Store store = new Store(type, name);
        if (MIDletBridge.getMicroEmulator() != null && MIDletBridge.getRecordStoreManager() instanceof FileRecordStoreManager) {
            File file = new File(new File(Config.getConfigPath(), "pim"), name);
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
                    store = (Store) in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("cannot read the PIM list " + file + " (remove it to start the list empty)", e);
                }
            }
            file.getParentFile().mkdirs();
            store.file = file;
        }
        lists.computeIfAbsent(type, t -> new LinkedHashMap<>()).put(name, store);
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        String[] names = listPIMLists(pimListType);
        return openPIMList(pimListType, mode, names.length == 0 ? "" : names[0]);
    }

    /** The mode is not enforced: the client opens every list READ_WRITE. */
    public synchronized PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        Map<String, Store> ofType = listsOf(pimListType);
        if (ofType == null) {
            throw new PIMException("list type " + pimListType + " is not supported", FEATURE_NOT_SUPPORTED);
        }
        Store store = ofType.get(name);
        if (store == null) {
            throw new PIMException("no PIM list named " + name, LIST_NOT_ACCESSIBLE);
        }
        return pimListType == CONTACT_LIST ? new ContactView(store) : new EventView(store);
    }

    public synchronized String[] listPIMLists(int pimListType) {
        Map<String, Store> ofType = listsOf(pimListType);
        return ofType == null ? new String[0] : ofType.keySet().toArray(new String[0]);
    }

    private Map<String, Store> listsOf(int pimListType) {
        if (pimListType < 1 || pimListType > 3) {
            throw new IllegalArgumentException("not a valid PIM list type: " + pimListType);
        }
        return lists.get(pimListType); // null for TODO_LIST (3): no to-do lists here
    }

    /** One open list. Items handed out are copies bound to this view. */
    abstract static class View implements PIMList {
        final Store store;
        private boolean closed;

        View(Store store) {
            this.store = store;
        }

        abstract int[][] fields();

        abstract Item blank();

        void checkOpen() throws PIMException {
            if (closed) {
                throw new PIMException("list " + store.name + " is closed", LIST_CLOSED);
            }
        }

        public String getName() {
            return store.name;
        }

        public void close() throws PIMException {
            checkOpen();
            closed = true;
        }

        public Enumeration items() throws PIMException {
            return select(null, null);
        }

        public Enumeration items(PIMItem matchingItem) throws PIMException {
            return select((Item) matchingItem, null);
        }

        public Enumeration items(String matchingValue) throws PIMException {
            return select(null, matchingValue.toLowerCase());
        }

        private Enumeration select(Item matching, String text) throws PIMException {
            checkOpen();
            Vector<PIMItem> found = new Vector<>();
            synchronized (store) {
                for (Item stored : store.items) {
                    if ((matching == null || stored.matches(matching)) && (text == null || stored.containsText(text))) {
                        found.addElement(stored.copyTo(this));
                    }
                }
            }
            return found.elements();
        }

        public boolean isCategory(String category) throws PIMException {
            checkOpen();
            synchronized (store) {
                return store.categories.contains(category);
            }
        }

        public void addCategory(String category) throws PIMException {
            checkOpen();
            synchronized (store) {
                if (!store.categories.contains(category)) {
                    store.categories.add(category);
                    store.save();
                }
            }
        }

        public boolean isSupportedField(int field) {
            return typeOf(field) >= 0;
        }

        public int[] getSupportedFields() {
            int[][] f = fields();
            int[] ids = new int[f.length];
            for (int i = 0; i < f.length; i++) {
                ids[i] = f[i][0];
            }
            return ids;
        }

        public boolean isSupportedAttribute(int field, int attribute) {
            if (!isSupportedField(field)) {
                return false;
            }
            if (attribute == PIMItem.ATTR_NONE) {
                return true;
            }
            int allowed = store.type != CONTACT_LIST ? 0 : field == 115 ? TEL_ATTRS : field == 100 || field == 103 ? ADDR_EMAIL_ATTRS : 0;
            return Integer.bitCount(attribute) == 1 && (allowed & attribute) != 0;
        }

        public int getFieldDataType(int field) {
            int type = typeOf(field);
            if (type < 0) {
                throw new IllegalArgumentException("field " + field + " is not supported by list " + store.name);
            }
            return type;
        }

        public int stringArraySize(int stringArrayField) {
            if (getFieldDataType(stringArrayField) != PIMItem.STRING_ARRAY) {
                throw new IllegalArgumentException("field " + stringArrayField + " is not a string array field");
            }
            return stringArrayField == 100 ? 7 : 5; // ADDR: POBOX ... COUNTRY; NAME: FAMILY ... SUFFIX
        }

        private int typeOf(int field) {
            for (int[] f : fields()) {
                if (f[0] == field) {
                    return f[1];
                }
            }
            return -1;
        }

        void commit(Item item) throws PIMException {
            checkOpen();
            synchronized (store) {
                if (item.id == 0) {
                    item.id = store.nextId++;
                    int uidField = store.type == CONTACT_LIST ? Contact.UID : Event.UID;
                    if (item.countValues(uidField) == 0) {
                        item.addString(uidField, PIMItem.ATTR_NONE, String.valueOf(item.id));
                    }
                }
                Item snapshot = item.copyTo(this);
                int at = indexOf(item);
                if (at >= 0) {
                    store.items.set(at, snapshot);
                } else {
                    store.items.add(snapshot);
                }
                store.save();
            }
        }

        void remove(PIMItem item) throws PIMException {
            checkOpen();
            synchronized (store) {
                int at = item instanceof Item && ((Item) item).list.store == store ? indexOf((Item) item) : -1;
                if (at < 0) {
                    throw new PIMException("item is not in list " + store.name);
                }
                store.items.remove(at);
                store.save();
            }
        }

        private int indexOf(Item item) {
            for (int i = 0; i < store.items.size(); i++) {
                if (item.id != 0 && store.items.get(i).id == item.id) {
                    return i;
                }
            }
            return -1;
        }
    }

    static final class ContactView extends View implements ContactList {
        ContactView(Store store) {
            super(store);
        }

        int[][] fields() {
            return CONTACT_FIELDS;
        }

        Item blank() {
            return new ContactItem(this);
        }

        public Contact createContact() {
            return new ContactItem(this);
        }

        public void removeContact(Contact contact) throws PIMException {
            remove(contact);
        }
    }

    static final class EventView extends View implements EventList {
        EventView(Store store) {
            super(store);
        }

        int[][] fields() {
            return EVENT_FIELDS;
        }

        Item blank() {
            return new EventItem(this);
        }

        public Event createEvent() {
            return new EventItem(this);
        }

        public void removeEvent(Event item) throws PIMException {
            remove(item);
        }
    }

    /** One value of a field. Arrays held here are never handed out, so a Value can be shared by copies. */
    static final class Value implements Serializable {
        final Object data;
        final int attributes;

        Value(Object data, int attributes) {
            this.data = data;
            this.attributes = attributes;
        }
    }

    /** An item: values per field id (any int id is accepted), categories, and its id in the store (0 = not committed). */
    abstract static class Item implements PIMItem, Serializable {
        final transient View list; // not kept in the list's file
        int id;
        final Map<Integer, List<Value>> values = new LinkedHashMap<>();
        final List<String> categories = new ArrayList<>();

        Item(View list) {
            this.list = list;
        }

        Item copyTo(View view) {
            Item copy = view.blank();
            copy.id = id;
            for (Map.Entry<Integer, List<Value>> e : values.entrySet()) {
                copy.values.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            copy.categories.addAll(categories);
            return copy;
        }

        public PIMList getPIMList() {
            return list;
        }

        public void commit() throws PIMException {
            list.commit(this);
        }

        public int countValues(int field) {
            List<Value> l = values.get(field);
            return l == null ? 0 : l.size();
        }

        private Value at(int field, int index) {
            if (index < 0 || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
            return values.get(field).get(index);
        }

        /**
         * Takes any field id, any value type and a null value without a check in this stub, unlike
         * JSR-75, whose add and set methods throw IllegalArgumentException for a field of another
         * data type or a null value and UnsupportedFieldException for a field the list does not
         * support.
         */
        private void add(int field, int attributes, Object data) {
            values.computeIfAbsent(field, f -> new ArrayList<>()).add(new Value(data, attributes));
        }

        private void set(int field, int index, int attributes, Object data) {
            at(field, index);
            values.get(field).set(index, new Value(data, attributes));
        }

        public void removeValue(int field, int index) {
            at(field, index);
            values.get(field).remove(index);
            if (values.get(field).isEmpty()) {
                values.remove(field);
            }
        }

        public int getAttributes(int field, int index) {
            return at(field, index).attributes;
        }

        public byte[] getBinary(int field, int index) {
            return ((byte[]) at(field, index).data).clone();
        }

        public void addBinary(int field, int attributes, byte[] value, int offset, int length) {
            add(field, attributes, Arrays.copyOfRange(value, offset, offset + length));
        }

        public void setBinary(int field, int index, int attributes, byte[] value, int offset, int length) {
            set(field, index, attributes, Arrays.copyOfRange(value, offset, offset + length));
        }

        public long getDate(int field, int index) {
            return (Long) at(field, index).data;
        }

        public void addDate(int field, int attributes, long value) {
            add(field, attributes, value);
        }

        public void setDate(int field, int index, int attributes, long value) {
            set(field, index, attributes, value);
        }

        public int getInt(int field, int index) {
            return (Integer) at(field, index).data;
        }

        public void addInt(int field, int attributes, int value) {
            add(field, attributes, value);
        }

        public void setInt(int field, int index, int attributes, int value) {
            set(field, index, attributes, value);
        }

        /**
         * A stored value of another type fails here with ClassCastException, where JSR-75 getters
         * throw IllegalArgumentException for a field whose data type does not match; the other
         * typed getters behave alike.
         */
        public String getString(int field, int index) {
            return (String) at(field, index).data;
        }

        public void addString(int field, int attributes, String value) {
            add(field, attributes, value);
        }

        public void setString(int field, int index, int attributes, String value) {
            set(field, index, attributes, value);
        }

        public boolean getBoolean(int field, int index) {
            return (Boolean) at(field, index).data;
        }

        public void addBoolean(int field, int attributes, boolean value) {
            add(field, attributes, value);
        }

        public void setBoolean(int field, int index, int attributes, boolean value) {
            set(field, index, attributes, value);
        }

        public String[] getStringArray(int field, int index) {
            return ((String[]) at(field, index).data).clone();
        }

        public void addStringArray(int field, int attributes, String[] value) {
            add(field, attributes, value.clone());
        }

        public void setStringArray(int field, int index, int attributes, String[] value) {
            set(field, index, attributes, value.clone());
        }

        public String[] getCategories() {
            return categories.toArray(new String[0]);
        }

        public void addToCategory(String category) throws PIMException {
            if (!list.isCategory(category)) {
                throw new PIMException("category " + category + " is not in list " + list.getName());
            }
            if (!categories.contains(category)) {
                categories.add(category);
            }
        }

        public void removeFromCategory(String category) {
            categories.remove(category);
        }

        /** JSR-75 matching: every value and category of the template is found in this item. */
        boolean matches(Item template) {
            if (!categories.containsAll(template.categories)) {
                return false;
            }
            for (Map.Entry<Integer, List<Value>> e : template.values.entrySet()) {
                List<Value> mine = values.get(e.getKey());
                for (Value wanted : e.getValue()) {
                    boolean hit = false;
                    for (int i = 0; mine != null && i < mine.size() && !hit; i++) {
                        hit = (mine.get(i).attributes & wanted.attributes) == wanted.attributes
                                && sameOrContains(mine.get(i).data, wanted.data);
                    }
                    if (!hit) {
                        return false;
                    }
                }
            }
            return true;
        }

        private static boolean sameOrContains(Object have, Object want) {
            if (want instanceof String) {
                return have instanceof String && ((String) have).toLowerCase().contains(((String) want).toLowerCase());
            }
            if (want instanceof String[]) {
                String[] h = (String[]) have, w = (String[]) want;
                for (int i = 0; i < w.length; i++) {
                    if (w[i] != null && (i >= h.length || !sameOrContains(h[i], w[i]))) {
                        return false;
                    }
                }
                return true;
            }
            if (want instanceof byte[]) {
                return have instanceof byte[] && Arrays.equals((byte[]) have, (byte[]) want);
            }
            return want.equals(have);
        }

        /** items(String): the lower-case text occurs in a string or string-array value. */
        boolean containsText(String text) {
            for (List<Value> l : values.values()) {
                for (Value v : l) {
                    Object[] parts = v.data instanceof String[] ? (Object[]) v.data : new Object[] {v.data};
                    for (Object p : parts) {
                        if (p instanceof String && ((String) p).toLowerCase().contains(text)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    static final class ContactItem extends Item implements Contact {
        ContactItem(View list) {
            super(list);
        }
    }

    static final class EventItem extends Item implements Event {
        private RepeatRule repeat;

        EventItem(View list) {
            super(list);
        }

        Item copyTo(View view) {
            EventItem copy = (EventItem) super.copyTo(view);
            copy.setRepeat(repeat);
            return copy;
        }

        public RepeatRule getRepeat() {
            return repeat == null ? null : new RepeatRule(repeat);
        }

        public void setRepeat(RepeatRule value) {
            repeat = value == null ? null : new RepeatRule(value);
        }
    }
}
