/*
 * Collects ints in order and hands them out as a newly built primitive array. Reading replaces the
 * whole list with whatever the serializer yields and ignores the version.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Holds ints as boxed Integers in insertion order. The whole Vector is serialised through
 * RecordSerializer.
 */
public final class IntList implements StreamSerializable {

  /** Boxed {@link Integer} values. */
  private Vector elements;

  public IntList() {
    this.elements = new Vector();
  }

  /**
   * The capacity is only an initial size hint; the list still grows past it.
   */
  public IntList(int capacity) {
    this.elements = new Vector(capacity);
  }

  public final void add(int value) {
    Integer boxed = new Integer(value);
    this.elements.addElement(boxed);
  }

  public final int[] toIntArray() {
    int[] values = new int[this.elements.size()];

    for (int i = 0; i < values.length; ++i) {
      // Each element must be an Integer, including those loaded by readFrom, or the cast throws
      // ClassCastException.
      values[i] = ((Integer) this.elements.elementAt(i)).intValue();
    }

    return values;
  }

  public final void readFrom(DataInputStream stream, int version) {
    this.elements = (Vector) RecordSerializer.readObject(stream);
  }

  public final void writeTo(DataOutputStream stream) {
    RecordSerializer.writeObject(this.elements, stream);
  }

}
