/*
 * Holds the fields of one NetServer message: several single-character header codes, an urgent
 * flag, an ISO-8859-1 byte payload and a sparse table of byte-array labels keyed by the characters
 * '0' to 'z'. Setters and getters only store and return values; NetServerConnection builds and
 * reads these objects and hands them to its encoder. The label table is allocated on the first
 * non-null label. getMinLabel and getMaxLabel report the lowest and highest keys ever given a
 * non-null value, which bounds the keys worth scanning.
 */
package cl.pelnorex.desktopfx.jee.netserver;

import java.nio.charset.StandardCharsets;

/**
 * Message exchanged with the NetServer.
 */
final class NetMessage {
  /**
   * LABEL_FIRST ('z') is the highest label key and LABEL_LAST ('0') the lowest, giving the 75
   * slots of the label table ('z' - '0' + 1).
   */
  static final int LABEL_FIRST = 'z';
  static final int LABEL_LAST = '0';
  static final int LABEL_SOURCE = 'S';
  static final int LABEL_CLIENT_KEY = 'C';
  static final int LABEL_DESTINATION = 'H';
  static final int OPCODE_APPLICATION = 32; // 0x20, ' '
  static final int OPCODE_NOTIFICATION = 66;
  static final int OPCODE_KEY = 75;
  static final int OPCODE_CONNEXTION = 85;
  static final int OPCODE_ADDRESS_OPEN_LINK = 65;// 'A';
  static final int OPCODE_ADDRESS_CLOSE_LINK = 69;// 69/'E';
  static final int OPCODE_INFO = 78;
  static final int MARKER_NOTIFICATION_LINK = 68;
  static final int TERMINATOR_FINAL_NEW_KEY = 35;
  /**
   * Shared zero-length default payload, so getPayloadText never sees a null payload from the
   * constructor or from setPayloadText.
   */
  private static final byte[] EMPTY = new byte[0];
  private static final char SAVE = 'z';
  private static final char FIRST = '0';
  private int opcode;
  private int sequence;
  private int channel;
  private byte[][] labels;
  private int minLabel;
  private int maxLabel;
  private int ack;
  private int marker;
  private int type;
  private byte[] payload;
  private int index;

  private int count;
  boolean urgent;

  /**
   * Every header code starts at 32, the same value as OPCODE_APPLICATION, except the marker, which
   * starts at 35, the same value as TERMINATOR_FINAL_NEW_KEY.
   */
  NetMessage() {
    this.opcode = 32;
    this.sequence = 32;
    this.channel = 32;
    this.marker = 35;
    this.ack = 32;
    this.type = 32;
    this.payload = NetMessage.EMPTY;

    // Min 'z' and max '0' form an empty range (min > max) until a label is set.
    minLabel = SAVE;
    maxLabel = FIRST;
  }

  final int getOpcode() {
    return opcode;
  }

  final void setOpcode(final int opcode) {
    this.opcode = opcode;
  }

  final int getSequence() {
    return sequence;
  }

  final void setSequence(final int sequence) {
    this.sequence = sequence;
  }

  final int getChannel() {
    return channel;
  }

  final void setChannel(final int channel) {
    this.channel = channel;
  }

  final int getMinLabel() {
    return minLabel;
  }

  final int getMaxLabel() {
    return maxLabel;
  }

  final byte[] getLabel(final int key) {
    final int pos = key - LABEL_LAST;
    // Key must lie in '0'..'z': 'C' gives slot 19, 'z' gives slot 74, and '/' gives -1, which
    // throws.
    if (pos < 0 || pos >= (1 + LABEL_FIRST - LABEL_LAST)) { throw new IndexOutOfBoundsException("label key is out-of-range: " + key); }
    // Before any non-null label has been set, every key reads null.
    return this.labels != null ? this.labels[pos] : null;
  }

  final void setLabel(final int key, final byte[] value) {
    final int pos = key - LABEL_LAST;
    if (pos < 0 || pos >= (1 + LABEL_FIRST - LABEL_LAST)) { throw new IndexOutOfBoundsException("label key is out-of-range: " + key); }
    if (this.labels == null) {
      // Clearing a label on a message that has no table does nothing and allocates nothing.
      if (value == null) return;
      this.labels = new byte[1 + LABEL_FIRST - LABEL_LAST][];
      this.minLabel = LABEL_FIRST;
      this.maxLabel = LABEL_LAST;
    }
    if (value != null) {
      // The bounds only widen; clearing a label later leaves them as they were, so a scan of the
      // range must still skip null slots.
      if (this.minLabel > key) minLabel = key;
      if (this.maxLabel < key) maxLabel = key;
    }
    labels[pos] = value;
  }

  final String getClientName() {
    final byte[] chars = getLabel(LABEL_CLIENT_KEY);
    // Decodes label 'C' one character per byte.
    return (chars == null) ? null : new String(chars, StandardCharsets.ISO_8859_1);
  }

  final void setLabelText(final int key, final String value) {
    if (value == null) {
      setLabel(key, (byte[]) null);
    } else {
      // ISO-8859-1 turns characters above U+00FF into '?', one byte per character.
      final byte[] chars = value.getBytes(StandardCharsets.ISO_8859_1);
      setLabel(key, chars);
    }
  }

  final int getAck() {
    return ack;
  }

  final void setAck(final int ack) {
    this.ack = ack;
  }

  final int getMarker() {
    return marker;
  }

  final void setMarker(final int marker) {
    this.marker = marker;
  }

  /**
   * Reads the same field as getMarker, so a terminator and a marker cannot both be held.
   */
  final int getTerminator() {
    return marker;
  }

  final int getType() {
    return type;
  }

  final void setType(final int type) {
    this.type = type;
  }

  final int getIndex() {
    return index;
  }

  final void setIndex(final int index) {
    this.index = index;
  }

  final int getCount() {
    return count;
  }

  final void setCount(final int count) {
    this.count = count;
  }

  final byte[] getPayload() {
    return payload;
  }

  final void setPayload(final byte[] data) {
    this.payload = data;
  }

  final String getPayloadText() {
    // An empty payload yields "" without building a new String.
    return payload.length > 0 ? new String(payload, StandardCharsets.ISO_8859_1) : "";
  }

  final void setPayloadText(final String text) {
    // Null text stores the shared empty array rather than null.
    this.payload = (text != null) ? text.getBytes(StandardCharsets.ISO_8859_1) : NetMessage.EMPTY;
  }
}
