package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.layout.Layout;
import cl.pelnorex.desktopfx.layout.LayoutMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An instance of this class represents a single message received or to be sent
 * to the NetServer (tm). The message have support for labels.
 */
public class NetServerMessage extends LayoutMessage
{
  private static final long serialVersionUID = 1L;

  private int typeCode  = Type.Data;
  private int sequence  = 32;
  private int operCode  = Oper.Transaction;

  private int minKeyLabel = Label.MaxKey;
  private int maxKeyLabel = Label.MinKey;
  private String[] labels;

  private int serverCode;
  private int sessionID = 32;
  private int tranCode  = Reply.ACK;
  private int formCode;
  private int protCode  = 32;
  private boolean isDataOnly;

  /**
   * The definition of message type constants. A message might have different
   * types, some of them indicates data messages, others are control messages
   * used to handshake, data validation or message cypher. The type values is
   * actually an ASCII character.
   */
  public interface Type
  {
    static final int Data   = 32;
    static final int Poll   = 69;
    static final int PollAck  = 65;
    static final int Ciphered   = 66;
    static final int OpenCiphered = 98;
    static final int CipherKey  = 75;
    static final int Hello    = 78;
  }

  /**
   * This interface provides the meaning of message label keys. Each label
   * associate a single character as a 'key' to a labeled field in the message.
   */
  public interface Label
  {
    static final int MulticastClass   = 49;   // '1'
    static final int MulticastGroup   = 50;   // '2'
    static final int MulticastQueue   = 51;   // '3'
    static final int MulticastPriority  = 52; // '4'
    static final int MulticastClient  = 53;   // '5'
    static final int MulticastUser    = 54;   // '6'
    static final int MulticastChat    = 55;   // '7'
    static final int GsLocation     = 71;   // 'G'
    static final int HostName     = 72;   // 'H'
    static final int JobID      = 74;   // 'J'
    static final int LayoutSignature  = 77;   // 'M'
    static final int Version      = 86;   // 'V'
    static final int LayoutName     = 70;   // 'F'
    static final int TranClient     = 67;   // 'C'
    static final int TranOriginator   = 111;// 'o'
    static final int TranTimestamp    = 116;// 't'
    static final int ProcessID      = 80;   // 'P'
    static final int ProcessName    = 112; // 'p'
    static final int UniqueID     = 85;   // 'U'
    static final int LayoutChecksum   = 75;   // 'K'
    static final int ServerName     = 101;  // 'e'
    static final int TranServer     = 83;   // 'S'
    static final int Signature          = 102;  // 'f'
    static final int SecurityHost   = 115;  // 's'
    static final int DefaultHost    = 100;  // 'd'
    static final int BootHost     = 98;   // 'b'
    static final int LocalHost          = 108;  // 'l'
    static final int TranName     = 84;   // 'T'
    static final int ErrorName    = 69;   // 'E'
    static final int Encoding     = 88;   // 'X'
    static final int Count        = 75;   // Count of labels

    static final int MinKey       = 48;   // Range of labels for linear access
    static final int MaxKey       = 122;

    static final int Window=87;
  }

  /**
   * Standard operation codes defined for message sent and received to the
   * NetServer (tm).
   */
  public interface Oper
  {
    static final int Transaction    = 32;   // ' '
    static final int Connect      = 49;   // '1'
    static final int Reply        = 50;   // '2'
    static final int Broadcast      = 51;   // '3'
    static final int Quit       = 53;   // '5'
    static final int ReleaseHold    = 55;   // '7'
    static final int ReplyAndHold   = 54;   // '6'
    static final int OperatorReply    = 57;   // '9'
    static final int OneWay       = 89;   // 'Y'
    static final int Multicast      = 85;   // 'U'
    static final int Reinit       = 82;   // 'R'
    static final int SessionID      = 56;   // '8'
    static final int FatalAndHold   = 88;   // 'X'
    static final int HostTransaction  = 57;   // '9'
    static final int TransactionEnc   = 69;   // 'E'
    static final int ReplyEnc     = 66;   // 'B'
    static final int OneWayEnc      = 87;   // 'W'
    static final int BroadcastEnc   = 67;   // 'C'
    static final int MulticastEnc   = 90;   // 'Z'
  }

  /**
   * Standard message reply codes.
   */
  public interface Reply
  {
    static final int ACK    = 35;   // '#'
    static final int Abort    = 34;   // '"'
    static final int NAK    = 36;   // '$'
    static final int User1    = 37;   // '%'
    static final int User2    = 38;   // '&'
    static final int User3    = 39;   // '\''
    static final int User4    = 40;   // '('
    static final int User5    = 41;   // ')'
    static final int User6    = 42;   // '*'
    static final int User7    = 43;   // '+'
    static final int User8    = 44;   // ','
    static final int User9    = 45;   // '-'
  }

  /**
   * Standard "out-of-band" protocol codes.
   */
  public interface Prot
  {
    static final int Shutdown     = 49;   // '1'
    static final int ForceMessage   = 48;   // '0'
    static final int Message    = 52;   // '4'
    static final int RebootGranted  = 53;   // '5'
    static final int Reboot     = 36;   // '$'
    static final int ForceReboot    = 51;   // '3'
  }

  /**
   * Creates a message with no data, ready to be filled in.
   */
  public NetServerMessage()
  {
    this(null);
  }

  /**
   * Creates a message with the supplied data.
   */
  public NetServerMessage(String data)
  {
    setText(data);
  }

  /**
   * Returns the type of this message. Valid types are any defined in the
   * <code>Type</code> interface.
   */
  public final int getType()
  {
    return typeCode;
  }

  /**
   * Sets the type for this message.
   */
  public final void setType(int type)
  {
    typeCode = type;
  }

  /**
   * Returns the sequence number for this message.
   */
  public final int getSequence()
  {
    return sequence;
  }

  /**
   * Sets the sequence number for this message. This field is constrained to be
   * only 1-byte length so it can contain by values between 0 and 255.
   */
  public final void setSequence(int seq)
  {
    sequence = seq & 0xFF;
  }

  /**
   * Returns the operation code for this message. Standard values are defined
   * in the <code>Oper</code> interface.
   */
  public final int getOpCode()
  {
    return operCode;
  }

  /**
   * Sets the operation code for this message. Standard values are defined in
   * the <code>Oper</code> interface. This field is constrained to be only
   * 1-byte length so it can contain by values between 0 and 255.
   */
  public final void setOpCode(int oper)
  {
    operCode = oper & 0xFF;
  }

  /**
   * Returns the server code for this message.
   */
  public final int getServerCode()
  {
    return serverCode;
  }

  /**
   * Sets the server code for this message.
   */
  public final void setServerCode(int srvCode)
  {
    serverCode = srvCode;
  }

  /**
   * Returns the session ID of this message.
   */
  public final int getSessionID()
  {
    return sessionID;
  }

  /**
   * Sets the session ID for this message.
   * This field is constrained to be only 1-byte length so it can
   * contain by values between 0 and 255.
   */
  public final void setSessionID(int sessionID)
  {
    this.sessionID = sessionID & 0xFF;
  }

  /**
   * Returns the transaction code for this message. For response messages, this
   * value should be from the reply codes as defined in <code>Reply</code>
   * interface.
   */
  public final int getTranCode()
  {
    return tranCode;
  }

  /**
   * Sets the transaction code for this message. For response messages, this
   * value should be from the reply codes as defined in <code>Reply</code>
   * interface.
   * This field is constrained to be only 1-byte length so it can contain by
   * values between 0 and 255.
   */
  public final void setTranCode(int code)
  {
    tranCode = code & 0xFF;
  }

  /**
   * Returns the reply code associated to this message, same value that
   * {@link #getTranCode()}.
   */
  public final int getReplyCode()
  {
    return getTranCode();
  }

  /**
   * Sets the reply code for this messages, same value that
   * {@link #setTranCode(int)}.
   */
  public final void setReplyCode(int code)
  {
    setTranCode(code);
  }

  /**
   * Returns the form code for this message.
   */
  public final int getFormCode()
  {
    return formCode;
  }

  /**
   * Sets the form code for this message.
   */
  public final void setFormCode(int formCode)
  {
    this.formCode = formCode;
  }

  /**
   * Returns the protocol code if this message is an "out-of-band".
   */
  public final int getProtCode()
  {
    return protCode;
  }

  /**
   * Sets the protocol code for this message as an "out-of-band" message.
   * This field is constrained to be only 1-byte length so it can contain by
   * values between 0 and 255.
   */
  public final void setProtCode(int prot)
  {
    protCode = prot & 0xFF;
  }

  /**
   * Removes all message's labels.
   */
  public final void removeLabels()
  {
    labels = null;
  }

  /**
   * Returns true if this message contains the supplied label.
   */
  public final boolean isLabelDefined(int key)
  {
    int index = key - Label.MinKey;
    return index >= 0
        && index < Label.Count
        && labels != null
        && labels[index] != null;
  }

  /**
   * Returns the value for the supplied label associated to this message.
   */
  public final String getLabel(int key)
  {
    int index = key - Label.MinKey;
    if (index < 0 || index >= Label.Count)
      throw new IndexOutOfBoundsException("label key is out-of-range: "+key);

    return labels != null
      ? labels[index]
      : null;
  }

  /**
   * Removes from this message the associated supplied label.
   */
  public final void removeLabel(int key)
  {
    int index = key - Label.MinKey;
    if (index < 0 || index >= Label.Count)
      throw new IndexOutOfBoundsException("label key is out-of-range: "+key);

    if (labels != null)
      labels[index] = null;
  }

  /**
   * Sets the value for a label to be associated with this message.
   */
  public final void setLabel(int key, String value)
  {
    int index = key - Label.MinKey;
    if (index < 0 || index >= Label.Count)
      throw new IndexOutOfBoundsException("label key is out-of-range: "+key);

    // Create the labels array only when a value is to be stored
    if (labels == null)
    {
      if (value == null)
        return;

      labels = new String[Label.Count];
      minKeyLabel = Label.MaxKey;
      maxKeyLabel = Label.MinKey;
    }

    if (value != null)
    {
      if (minKeyLabel > key)
        minKeyLabel = key;
      if (maxKeyLabel < key)
        maxKeyLabel = key;
    }
    labels[index] = value;
  }

  /**
   * Returns the multicast name, stored in the Multicast Queue label.
   */
  public final String getMulticatName()
  {
    return getLabel(Label.MulticastQueue);
  }

  /**
   * Returns true if this message is serialized as raw data only, without
   * header or labels.
   */
  public final boolean isDataOnly()
  {
    return isDataOnly;
  }

  /**
   * Marks this message to be serialized as raw data only, without header or
   * labels.
   */
  public final void setDataOnly(boolean dataOnly)
  {
    isDataOnly = dataOnly;
  }

  /**
   * Returns the data as a string of this message.
   */
  public final String getDataAll()
  {
    return getText();
  }

  /**
   * Returns the data from the layout minus the undefined fields at the end.
   */
  public final String getData()
  {
    return getText(true);
  }

  /**
   * Sets the data as a string for this message.
   */
  public final void setData(String data)
  {
    setText(data);
  }

  /**
   * Helper method that returns the ISO 8859-1 encoded bytes of the value on the
   * {@link #getDataAll()} message.
   */
  public final byte[] getDataBytes()
  {
    return fieldOrThrow(getText());
  }

  /**
   * Helper method to set the dataAll given a byte array to be interpreted as an
   * ISO 8859-1 character encoding ones.
   */
  public final void setDataBytes(byte[] data)
  {
    if (data == null || data.length == 0)
    {
      setData("");
      return;
    }

    setData(bytesToText(data, 0, data.length));
  }

  /**
   * This method copy the field from another NetServerMessage on to this one.
   * Note that the labels array is copied too so changes on the original
   * message from where this message is copied will not be reflected on this
   * ones.
   */
  public final void copyFrom(NetServerMessage message)
  {
    // Start by message super
    super.copyFrom(message);

    typeCode    = message.typeCode;
    sequence    = message.sequence;
    operCode    = message.operCode;
    serverCode  = message.serverCode;
    sessionID   = message.sessionID;
    tranCode    = message.tranCode;
    formCode    = message.formCode;
    protCode    = message.protCode;
    isDataOnly  = message.isDataOnly;

    minKeyLabel = message.minKeyLabel;
    maxKeyLabel = message.maxKeyLabel;
    labels   = (message.labels != null)
      ? (String[]) message.labels.clone()
      : null;
  }

  /**
   * Clones this NetServerMessage.
   */
  @Override
  public NetServerMessage clone()
  {
    NetServerMessage result = (NetServerMessage) super.clone();
    if (labels != null)
      result.labels = labels.clone();
    return result;
  }

  /**
   * Returns a string representation for this object.
   */
  @Override
  public String toString()
  {
    byte[] data = serialize();
    return bytesToText(data, 0, data.length);
  }

  /**
   * Returns the bytes of this message.
   */
  public final byte[] serialize()
  {
    return serialize(false);
  }

  /**
   * Returns the bytes of this message.
   * If withType is true, then this method also copy the message type.
   */
  public final byte[] serialize(boolean withType)
  {
    String ndata = getDataAll();

    // Calculate the length of the data to send
    int len = ndata.length();

    // If the message is data only, then send just the data
    if (isDataOnly)
    {
      return fieldOrThrow(ndata);
    }

    // At this point the message is formatted so allocate some space
    ByteArrayOutputStream baos = new ByteArrayOutputStream(len + 100);

    // Type if withType
    if (withType)
    {
      baos.write(typeCode);
    }

    // Sequence
    baos.write(sequence);

    // Operation code
    baos.write(operCode);

    NetServerMessage m = this;

    // Store the layout name and signature as labels
    Layout ly = getLayout();
    if (ly != null)
    {
      m.setLabel(Label.LayoutName, ly.getName());
      String signature = ly.getSignature();
      if (signature.length() == 2)
      {
        m.setLabel(Label.LayoutChecksum, signature);
        m.removeLabel(Label.LayoutSignature);
      }
      else
      {
        m.setLabel(Label.LayoutSignature, signature);
        m.removeLabel(Label.LayoutChecksum);
      }
    }

    int minLabelKey = m.minKeyLabel;
    int maxLabelKey = m.maxKeyLabel;

    // Send the labels, each one as <FS> key value
    for (int lblkey = minLabelKey; lblkey <= maxLabelKey; lblkey++)
    {
      String lbl = m.getLabel(lblkey);
      if (lbl != null && lbl.length() > 0)
      {
        byte[] dataBytes;
        baos.write(28); // <FS>
        baos.write(lblkey);
        dataBytes = fieldOrThrow(lbl);
        baos.write(dataBytes,0, dataBytes.length);
      }
    }

    // End of labels
    baos.write(29); // <GS>

    ////// Header
    // Now write the fixed header
    baos.write(ensureLength(serverCode));
    baos.write(encodeLow(serverCode));
    baos.write(sessionID);
    baos.write(tranCode);
    baos.write(ensureLength(formCode));
    baos.write(encodeLow(formCode));
    baos.write(protCode);

    // Now the data when of length > 0
    if (len > 0)
    {
      byte[] dataBytes;
      dataBytes = fieldOrThrow(ndata);
      baos.write(dataBytes,0,dataBytes.length);
    }

    // Return the message output stream
    return baos.toByteArray();
  }

  /**
   * Takes the supplied buffer and build a message with its data.
   */
  public static NetServerMessage unserialize(byte[] buff, int offset, int count)
  {
    return unserialize(buff, offset, count, false);
  }

  /**
   * Takes the supplied buffer and build a message with its data.
   * If hasType is true, the first byte is read as the message type.
   */
  public static NetServerMessage unserialize(byte[] buff, int offset, int count, boolean hasType)
  {
    int pos = offset;                   // Save initial position
    int len = pos + count;              // To be used as end of buffer
    NetServerMessage nsm = new NetServerMessage();     // Message going to be returned

    // Type byte
    if (hasType)
    {
      if (pos < len) nsm.setType(buff[pos++]);
    }

    // Sequence byte
    if (pos < len) nsm.setSequence(buff[pos++]);

    // Operation code
    if (pos < len) nsm.setOpCode(buff[pos++]);

    // Read the labels, each one starting with <FS>; the label section ends
    // with <GS>
    int limit = 0;
    int lkey = 0;
    while (pos < len && (buff[pos] == 28)) // <FS>
    {
      pos++; // Move past this FS control byte
      if (pos < len)  // Check that there is still more data or fail with bounds
        lkey = buff[pos++];
      else
        throw new IllegalArgumentException("Missing label key after <FS>");

      // At this point lkey should have the key of the label
      // number so now move over the value of the label
      limit = pos;
      byte c;
      while (pos < len && ((c = buff[pos]) != 28 && c != 29)) // <FS>, <GS>
        pos++;

      // Send the label already
      int lenLabel = pos - limit;
      nsm.setLabel(lkey, (lenLabel > 0) ? bytesToText(buff, limit, lenLabel) : null);
    }

    // Check all the conditions here, <GS> as first char on the buff and
    // enough bytes to at least contain the fixed header full.
    if (pos + 7 < len && buff[pos] == 29) // <GS>
    {
      pos++;

      // Server Code
      nsm.setServerCode(decodePair(buff[pos++], buff[pos++]));

      // Session ID
      nsm.setSessionID(buff[pos++]);

      // Transaction code
      nsm.setTranCode(buff[pos++]);

      // Form code
      nsm.setFormCode(decodePair(buff[pos++], buff[pos++]));

      // Prot code
      nsm.setProtCode(buff[pos++]);

      // Now the data
      String ndata = null;
      len -= pos; // Minus the bytes used for the fixed format
      if (nsm.getOpCode() == Oper.Multicast)
      {
        if (len < 10) throw new IllegalArgumentException("Missing message multicast name");
        ndata = bytesToText(buff, pos, 10).trim().toUpperCase();   // Get the multicast name label
        nsm.setLabel(Label.MulticastQueue, ndata); // Set the data for later use
        pos += 10;          // Advance the buffer
        len -= 10;          // And decrease the length
      }

      if (len > 0)
      {
        ndata = bytesToText(buff, pos, len);
        nsm.setText(ndata);
      }
    }
    else
    {
      throw new IllegalArgumentException("Missing <GS> in message bytes");
    }

    // Return the read message
    return nsm;
  }

  private static int ensureLength(int value)
  {
    return ((value & 0x3FFF) / 96) % 96 + 32;
  }

  private static int encodeLow(int value)
  {
    return (value & 0x3FFF) % 96 + 32;
  }

  private static int decodePair(int first, int second)
  {
    int high = first < 32 ? 0 : (first > 127 ? 95 : first - 32);
    int low  = second < 32 ? 0 : (second > 127 ? 95 : second - 32);
    return high * 96 + low;
  }

  private static String bytesToText(byte[] bytes, int offset, int length)
  {
    if (bytes == null)
      throw new NullPointerException("bytes is null");
    return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
  }

  private static byte[] fieldOrThrow(String value)
  {
    if (value == null)
      throw new NullPointerException("value is null");
    return value.getBytes(StandardCharsets.ISO_8859_1);
  }
}
