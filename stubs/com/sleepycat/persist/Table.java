/*
 * Stand-in for the entity store library (com.sleepycat.je / com.sleepycat.persist), which cannot be
 * had here. Written from this project's call sites: only the members the project calls.
 */
package com.sleepycat.persist;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * The records of one entity class in one store directory, held in key order and kept in an
 * append-only file (one put or delete a record) that is replayed when the table is first opened.
 * Every handle on the same directory in this JVM shares the one table.
 */
class Table {
    private static final byte PUT = 1;
    private static final byte DELETE = 2;
    private static final Map<String, Table> TABLES = new ConcurrentHashMap<String, Table>();
    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(Table::newKryo);

    private final Class<?> entityClass;
    private final Field keyField;
    private final File file;
    private final TreeMap<Object, byte[]> rows = new TreeMap<Object, byte[]>(Table::compareKeys);
    private DataOutputStream log;

    static Table open(File home, String storeName, Class<?> entityClass) {
        String path;
        try {
            path = home.getCanonicalPath() + File.separator + storeName + "." + entityClass.getName();
        } catch (IOException e) {
            throw new DatabaseException("Cannot resolve " + home, e);
        }
        // Handles on one directory share a table only inside this JVM. Another JVM replays the
        // same log and appends to it on its own. JE, by contrast, holds a lock file in the
        // environment home, so only one process can open it for writing.
        return TABLES.computeIfAbsent(path, p -> new Table(new File(p + ".log"), entityClass));
    }

    private static Kryo newKryo() {
        Kryo kryo = new Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());
        return kryo;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareKeys(Object a, Object b) {
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        int byClass = a.getClass().getName().compareTo(b.getClass().getName());
        return byClass != 0 ? byClass : Arrays.compare(encode(a), encode(b));
    }

    private Table(File file, Class<?> entityClass) {
        this.file = file;
        this.entityClass = entityClass;
        this.keyField = findField(entityClass, null);
        if (keyField == null) {
            throw new DatabaseException("No @PrimaryKey field in " + entityClass.getName(), null);
        }
        int records = load();
        try {
            if (records > 2 * rows.size() + 1000) {
                rewrite();
            }
            log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
        } catch (IOException e) {
            throw new DatabaseException("Cannot open " + file, e);
        }
    }

    /** The @PrimaryKey field when name is null, else the field of that name. */
    static Field findField(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (name == null ? f.isAnnotationPresent(PrimaryKey.class) : f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    private int load() {
        if (!file.exists()) {
            return 0;
        }
        int records = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            while (true) {
                byte op = in.readByte();
                byte[] key = new byte[in.readInt()];
                in.readFully(key);
                byte[] value = null;
                if (op == PUT) {
                    value = new byte[in.readInt()];
                    in.readFully(value);
                }
                Object k = decode(key);
                if (op == PUT) {
                    rows.put(k, value);
                } else {
                    rows.remove(k);
                }
                records++;
            }
        } catch (EOFException e) {
            // end of the log, or a record cut short by a crash: what came before it stands
        } catch (Exception e) {
            throw new DatabaseException("Cannot read " + file, e);
        }
        return records;
    }

    private void rewrite() throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            for (Map.Entry<Object, byte[]> e : rows.entrySet()) {
                write(out, PUT, encode(e.getKey()), e.getValue());
            }
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    private static void write(DataOutputStream out, byte op, byte[] key, byte[] value) throws IOException {
        out.writeByte(op);
        out.writeInt(key.length);
        out.write(key);
        if (value != null) {
            out.writeInt(value.length);
            out.write(value);
        }
    }

    private void append(byte op, Object key, byte[] value) {
        try {
            write(log, op, encode(key), value);
            log.flush();
        } catch (IOException e) {
            throw new DatabaseException("Cannot write " + file, e);
        }
    }

    static byte[] encode(Object o) {
        Output out = new Output(256, -1);
        // Entities are kept as Kryo bytes rather than in JE's own format. No @Entity annotation is
        // checked, and the Mutations handed to StoreConfig are never applied.
        KRYO.get().writeClassAndObject(out, o);
        return out.toBytes();
    }

    static Object decode(byte[] bytes) {
        return KRYO.get().readClassAndObject(new Input(bytes));
    }

    Class<?> entityClass() {
        return entityClass;
    }

    Object keyOf(Object entity) {
        try {
            Object key = keyField.get(entity);
            // A null key always throws here. JE instead assigns a key from the sequence when the
            // @PrimaryKey field declares one.
            if (key == null) {
                throw new IllegalArgumentException("Primary key of " + entityClass.getName() + " is null");
            }
            return key;
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Cannot read the key of " + entityClass.getName(), e);
        }
    }

    synchronized Object get(Object key) {
        byte[] value = rows.get(key);
        return value == null ? null : decode(value);
    }

    synchronized Object put(Object entity) {
        Object key = keyOf(entity);
        byte[] value = encode(entity);
        byte[] old = rows.put(copy(key), value);
        append(PUT, key, value);
        return old == null ? null : decode(old);
    }

    synchronized boolean delete(Object key) {
        if (rows.remove(key) == null) {
            return false;
        }
        append(DELETE, key, null);
        return true;
    }

    synchronized long count() {
        return rows.size();
    }

    /** The stored records as they are now, in key order. */
    synchronized List<byte[]> snapshot() {
        return new ArrayList<byte[]>(rows.values());
    }

    /** A key object the caller may change afterwards is not shared with the table. */
    private static Object copy(Object key) {
        return key instanceof String ? key : decode(encode(key));
    }
}
