import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 通信用パケット :
 * 引数と戻り値の受け渡しは、Hashtableに格納して行う。
 */

public final class Packet {

	/**
	 * 0 sends an HTTP POST and parses the reply. 4 writes a frame to PacketSender's stream and
	 * returns at once. 3 turns connection failures into 404. Other modes skip sending and go
	 * straight to the response code.
	 */
	public byte mode = 0;

	private boolean expectResponse = true;
	/** サーバアプリURL */
	public String url = null;

	/** エラー文字列 */
	private String error = null;

	/** 引数 */
	public Hashtable params = new Hashtable();

	/** 戻り値 */
	public Hashtable results = new Hashtable();

	/**
	 * リクエストステータスコード 0 : 正常終了 40 : URL未設定 41 : サーバエラー 42 : 通信エラー
	 * 202 : セキュリティ例外 404 : mode 3 での接続エラー。それ以外はサーバの戻り値
	 */
	public int status;
	public byte kind;

	public short invocation;

	private DataOutputStream out = null;
	private DataInputStream in = null;

	// 送信パケットヘッダ
	public static byte HEADER[] = { (byte) 'E', (byte) 'G', (byte) 'N', (byte) 1, 3, 1, 2, 0, 0, 3, 0, 0, 0, 0, 4 };

	// kind 100 の場合に本文の代わりに送るデータ
	private static final byte HEADER_ALT[] = { (byte) 'E', (byte) 'G', (byte) 'N', (byte) 0, 1, 0, 0, 1, 2, 0, 0, 0, 0, 1, 1 };

	/**
	 * Shared by all packets. progress is reset by every execute call and counts its stages.
	 */
	public static int activeRequests = 0;
	public static int progress = 0;

	/**
	 * コンストラクタ
	 *
	 * @param serverApp
	 *            サーバアプリURL
	 * @param body
	 *            本文データ（byte[]）
	 * @param kind
	 *            アプリコード
	 */
	public Packet(String serverApp, byte body[], byte kind) {
		this.url = serverApp;
		this.kind = kind;
		// Each packet takes the next invocation number, which is written into the header and the
		// stream frame.
		this.invocation = Protocol.nextInvocation++;
		if (body != null) {
			put(Protocol.bodyKey, body);
		}
	}

	/**
	 * 引数設定
	 *
	 * @param _key
	 *            引数Key
	 * @param _value
	 *            引数Value
	 */
	public final void put(Byte _key, Object _value) {
		params.put(_key, _value);
	}

	/**
	 * 戻り値取出
	 *
	 * @param _key
	 *            戻り値Key
	 */
	public final Object get(Byte _key) {
		return results.get(_key);
	}

	/**
	 * サーバ呼出実行。 Packetに設定された情報を利用して、サーバを呼び出す
	 * Packetには引数のHashtable,戻り値のHashtable, サーバアプリケーションのURLが設定されていること
	 *
	 * @return 処理結果（0:成功 40:URL未設定 41:サーバエラー 42:通信エラー 202:セキュリティ例外
	 *         404:mode 3 での接続エラー それ以外:サーバの戻り値）
	 */
	public final int execute() {
		// Returns before the request is counted, so activeRequests is left unchanged.
		if (url == null) {
			return status = 40;
		}

		activeRequests++;
		progress = 0;

		HttpConnection conn = null;
		OutputStream os = null;
		InputStream is = null;

		try {
			try {
				conn = (HttpConnection) Connector.open(url);

				if (NetworkHub.appVersion != null) {
					conn.setRequestProperty("ETag", NetworkHub.appVersion);
				}

				// コネクション
				progress++;
				// 通信処理
				switch (mode) {
				case 0: // POST送信

					// データ送信
					byte[] data = serialize();

					progress++;
					// HTTPヘッダ設定
					conn.setRequestMethod(HttpConnection.POST);
					// Content-Length is the exact size of the serialized packet.
					conn.setRequestProperty("Content-Length", Integer.toString(data.length));
					conn.setRequestProperty("connection", "close");
					progress++;

					os = conn.openOutputStream();

					progress++;
					// データ書き込み
					os.write(data);
					progress++;
					break;

				case 4: // 常時接続ストリームへ書き込み

					byte[] sdata = serialize();

					// For kind 100 the fixed HEADER_ALT bytes are sent instead of the serialized
					// params. serialize still runs and still advances progress.
					if( kind == 100 ) {
						sdata = HEADER_ALT;
					}
					System.out.println("invoc: "+ invocation+" len: "+sdata.length);

					// Frame: 2-byte invocation, 4-byte length, 1 flag byte (0 for kind 100,
					// otherwise 1), then the payload. A 20-byte payload adds 27 to bytesWritten.
					DataOutputStream dos = PacketSender.outputStream;
					dos.writeShort( invocation);
					dos.writeInt( sdata.length);
					dos.write( kind == 100 ? 0 : 1);
					dos.write( sdata);
					dos.flush();
					PacketSender.bytesWritten += sdata.length + 7;
					// status is not assigned here. The connection opened above is still closed in
					// finally.
					return 0;
				}

				// リスポンスコードの取得
				int code = 0;
				try {
					code = conn.getResponseCode();
				} catch (IOException e) {
					new StringBuffer().append("GetRespCode IO ").append(e.getMessage()).append(" ").append(
							e.toString()).toString();
					return status = 42;
				}

				progress++;
				// レスポンスコード判定
				if (code != HttpConnection.HTTP_OK)
					return status = 42;
				progress++;
				// レスポンスを待たない場合ここで抜ける
				if (expectResponse == false)
					return status = 0;

				// レスポンスデータ取得
				try {

					byte[] rdata;
					// レスポンスデータ取得
					int len = (int) conn.getLength();
					is = conn.openInputStream();

					// read may return fewer bytes than asked for, so the loop continues until len
					// bytes arrive. An early end of stream becomes 42.
					if (len >= 0) {
						// レスポンス長が取得できるときはバッファ確保し一度に読み込む
						rdata = new byte[len];
						int rc = 0;
						while (rc < len) {
							int rn = is.read(rdata, rc, len - rc);
							if (rn < 0) {
								throw new IOException("response truncated");
							}
							rc += rn;
						}
					} else {
						// レスポンス長が取得できない場合（チャンクレスポンスなど）は動的にバッファ操作
						int ch = 0;
						// Length unknown (-1): read one byte at a time until the end of the
						// stream.
						ByteArrayOutputStream bas = new ByteArrayOutputStream();
						while ((ch = is.read()) != -1) {
							bas.write(ch);
						}
						rdata = bas.toByteArray();
					}
					// Only mode 0 parses the reply. Other modes read it and drop it.
					switch (mode) {
					case 0:
						// レスポンスデータ解析
						deserialize(rdata, results);
					default:
					}
				} catch (IOException e) {
					return status = 42;
				}
				progress++;
			} catch (SecurityException e) {
				// In mode 3, both security and I/O failures are reported as 404.
				if (this.mode == 3) {
					return status = 404;
				}
				return status = 202;
			} catch (IOException e) {
				if (this.mode == 3) {
					return status = 404;
				}
				return status = 42;
			}
		} finally {
			// コネクションクローズ。
			progress++;
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
			try {
				if (conn != null) {
					conn.close();
				}
				activeRequests--;
			} catch (IOException e) {
			}
		}
		// error is set by deserialize when the reply's leading flag is true.
		if (error != null)
			return status = 41; // サーバエラー
		// On success, status is the Integer stored under Protocol.resultKey in the reply.
		return status = ((Integer) results.get(Protocol.resultKey)).intValue(); // 戻り値
	}

	/**
	 * 独自のシリアライズ実装
	 * */
	private byte[] serialize() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		out = new DataOutputStream(baos);
		progress += 10;
		if( mode != 4) {
			out.write(HEADER);
			out.writeShort(invocation);
			out.write(0xFF);
		}
		/** アプリコード */
		out.write(kind);

		if (mode == 4)
			out.write(0); // KEY

		/** パラメータ数 */
		out.writeShort(params.size()); // パラメータ数
		progress += 10;
		// Hashtable enumeration order is not fixed, so param order on the wire can vary between
		// runs.
		Enumeration kEnum = params.keys();
		while (kEnum.hasMoreElements()) {
			Byte key = (Byte) kEnum.nextElement();
			// ・キー（バイト1つ）
			out.write(key.byteValue());
			// ・データ型(1つ）
			// ・データ値（型によってデータ長可変）
			writeValue(params.get(key), true);
		}
		progress += 10;
		// パケット出力
		try {
			// Closing a ByteArrayOutputStream keeps its data, so toByteArray below still returns
			// the full packet.
			out.close();
			baos.close();
		} catch (IOException e) {
			System.out.println("deserialize.close() " + e.getMessage());
			throw e;
		}

		progress += 10;

		return baos.toByteArray();

	}

	/**
	 * データ値を型に応じて出力
	 *
	 * @param _value
	 *            データ値
	 * @param sndType
	 *            型バイトを送出するか
	 */
	private final void writeValue(Object _value, boolean sndType) throws IOException {
		// ●サポートする型
		// ・java.lang.String
		// ・java.lang.String[] ← データ型(1つ）→データ数（short(2バイト）)→データ
		// ・byte[]
		// ・int[] ← データ型(1つ）→データ数（int(4バイト）)→データ
		// ・java.util.Hashtable
		// ・java.util.Vector
		// ・java.lang.Boolean
		// ・java.lang.Byte
		// ・java.lang.Short
		// ・java.lang.Integer
		// ・java.lang.Long
		if (_value instanceof String) {
			writeString((String) _value, sndType);
		} else

		if (_value instanceof String[]) {
			writeStringArray((String[]) _value, sndType);
		} else

		if (_value instanceof byte[]) {
			writeBytes((byte[]) _value, sndType);
		} else

		if (_value instanceof int[]) {
			writeIntArray((int[]) _value, sndType);
		} else

		if (_value instanceof Hashtable) {
			writeHashtable((Hashtable) _value, sndType);
		} else

		if (_value instanceof Vector) {
			writeVector((Vector) _value, sndType);
		} else

		if (_value instanceof Boolean) {
			writeBoolean((Boolean) _value, sndType);
		} else

		if (_value instanceof Byte) {
			writeByte((Byte) _value, sndType);
		} else

		if (_value instanceof Short) {
			writeShort((Short) _value, sndType);
		} else

		if (_value instanceof Integer) {
			writeInteger((Integer) _value, sndType);
		} else

		if (_value instanceof Long) {
			writeLong((Long) _value, sndType);
		} else
			throw new IllegalStateException("serialize() : " + _value.getClass());
	}

	/**
	 * String送信
	 */
	private final void writeString(String _value, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('s');
		// writeUTF adds a 2-byte length prefix, so encodings over 65535 bytes throw
		// UTFDataFormatException.
		out.writeUTF(_value);
	}

	/**
	 * String配列送信
	 */
	private final void writeStringArray(String[] _value, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('a');
		// ○データ数（2バイト)
		out.writeShort(_value.length);
		for (int value_Cnt = 0; value_Cnt < _value.length; value_Cnt++) {
			// ・データ 型はすべてstring
			writeString(_value[value_Cnt], false);
		}
	}

	/**
	 * byte[]型配列送信
	 */
	private final void writeBytes(byte[] _value, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('x');
		// 4-byte length, then the raw bytes.
		out.writeInt(_value.length);
		out.write(_value, 0, _value.length);
	}

	/**
	 * Int型配列送信
	 */
	private final void writeIntArray(int[] _value, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('n');
		out.writeInt(_value.length);
		for (int value_Cnt = 0; value_Cnt < _value.length; value_Cnt++) {
			out.writeInt(_value[value_Cnt]);
		}
	}

	/**
	 * Integer送信(byteではない)
	 */
	private final void writeInteger(Integer _value, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('i');
		out.writeInt(_value.intValue());
	}

	/**
	 * Hashtable型送出
	 *
	 * キー、値ともに型情報付きで送出する。
	 */
	private final void writeHashtable(Hashtable hash, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('h');
		// ○データ数（2バイト)
		out.writeShort(hash.size());

		Enumeration kEnum = hash.keys();
		while (kEnum.hasMoreElements()) {
			Object key = kEnum.nextElement();
			// Keys and values each carry their own tag, so mixed types are allowed.
			writeValue(key, true);
			writeValue(hash.get(key), true);
		}
	}

	/**
	 * Vector型送出
	 */
	private final void writeVector(Vector vector, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('v');
		// ○データ数（2バイト)
		out.writeShort(vector.size());

		// Only the first element gets a tag, and readVector applies that tag to every element. All
		// elements must therefore share the first one's type. An empty vector writes just the
		// count.
		boolean subSnd = true;

		Enumeration kEnum = vector.elements();
		while (kEnum.hasMoreElements()) {
			// ● データ1つ
			// ・データ型(先頭の要素のみ）
			// ・データ値（型によってデータ長可変）
			writeValue(kEnum.nextElement(), subSnd);
			subSnd = false;
		}

	}

	/**
	 * boolean型送出
	 */
	private final void writeBoolean(Boolean boolValue, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('o');
		// ※通信上は「1」：ON「0」：OFF
		out.writeBoolean(boolValue.booleanValue());
	}

	/**
	 * Short型送出
	 */
	private final void writeShort(Short shortValue, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('k');
		out.writeShort(shortValue.shortValue());
	}

	/**
	 * Long型送出
	 */
	private final void writeLong(Long longValue, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('l');
		out.writeLong(longValue.longValue());
	}

	/**
	 * Byte型送出
	 */
	private final void writeByte(Byte byteValue, boolean sndType) throws IOException {
		if (sndType)
			out.writeByte('b');
		out.writeByte(byteValue.byteValue());
	}

	/**
	 * 独自のデシリアライズ実装
	 * */
	private void deserialize(byte[] data, Hashtable results) throws IOException {
		ByteArrayInputStream baistr = new ByteArrayInputStream(data);
		in = new DataInputStream(baistr);

		boolean err = false;
		if (err = in.readBoolean()) {
			error = in.readUTF();
		} else {
			// 戻り値
			short count = in.readShort();
			Object value = null;

			for (int i = 0; i < count; i++) {
				byte key = in.readByte();
				try {
					// An unknown tag throws IllegalStateException, which is wrapped here so
					// execute reports 42.
					value = readValue();
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
				if (value != null)
					results.put(new Byte(key), value);

			}
		}

		// Close failures are only logged, because the data is already parsed.
		try {
			in.close();
			baistr.close();
		} catch (Exception e) {
			System.out.println("deserialize.close() " + e.getMessage());
		}
	}

	/**
	 * データ値を型に応じて取得
	 */
	private final Object readValue() throws IOException {
		return readTyped((char) in.readByte());
	}

	private final Object readTyped(char inType) throws IOException {
		switch (inType) {
		case 's':
			return readString();
		case 'a':
			return readStringArray();
		case 'x':
			return readBytes();
		case 'n':
			return readIntArray();
		case 'i':
			return readInteger();
		case 'h':
			return readHashtable();
		case 'v':
			return readVector();
		case 'o':
			return readBoolean();
		case 'k':
			return readShort();
		case 'l':
			return readLong();
		case 'b':
			return readByte();
		default:
			throw new IllegalStateException("deserialize(): " + inType);
		}
	}

	/**
	 * Integer受信
	 */
	private final Integer readInteger() throws IOException {
		return new Integer(in.readInt());
	}

	/**
	 * String受信
	 */
	private final String readString() throws IOException {
		return in.readUTF();
	}

	/**
	 * String配列受信
	 */
	private final String[] readStringArray() throws IOException {
		// ○データ数（2バイト)
		// ・データ 型はすべてstring
		String[] strings = new String[checkCount(in.readShort(), 2)];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = readString();
		}
		return strings;
	}

	/**
	 * byte[]型配列受信
	 */
	private final byte[] readBytes() throws IOException {
		byte[] buf = new byte[checkCount(in.readInt(), 1)];
		in.readFully(buf, 0, buf.length);
		return buf;
	}

	/**
	 * Int型配列受信
	 */
	private final int[] readIntArray() throws IOException {
		int[] intarray = new int[checkCount(in.readInt(), 4)];
		for (int i = 0; i < intarray.length; i++) {
			intarray[i] = in.readInt();
		}
		return intarray;
	}

	/**
	 * Hashtable型受信
	 */
	private final Hashtable readHashtable() throws IOException {
		// Each entry takes at least two tag bytes.
		int siz = checkCount(in.readShort(), 2);
		Hashtable ht = new Hashtable(siz);

		for (int i = 0; i < siz; i++) {
			// ・キー（型付き）
			ht.put(readValue(), readValue()); // ・値
		}
		return ht;
	}

	/**
	 * Vector型受信
	 */
	private final Vector readVector() throws IOException {
		// Each element takes at least one byte.
		int len = checkCount(in.readShort(), 1);
		Vector vector = new Vector(len);
		if (len > 0) {
			// ※型が連鎖するときは、一度だけ型を受け取り、以降は型受信を行わない
			char dataType = (char) in.readByte();
			for (int i = 0; i < len; i++) {
				vector.addElement(readTyped(dataType));
			}
		}
		return vector;
	}

	/**
	 * 受信したデータ数が残りデータ長に収まるか確認
	 */
	private final int checkCount(int count, int minBytes) throws IOException {
		// Rejects a negative count, or one whose minimum size exceeds the remaining bytes, before
		// any array is allocated. The long product avoids overflow: 600000000 × 4 would exceed the
		// int range.
		if (count < 0 || (long) count * minBytes > in.available()) {
			throw new IOException("deserialize(): count " + count);
		}
		return count;
	}

	/**
	 * boolean型受信
	 */
	private final Boolean readBoolean() throws IOException {
		return new Boolean(in.readBoolean());
	}

	/**
	 * Short型受信
	 */
	private final Short readShort() throws IOException {
		return new Short(in.readShort());
	}

	/**
	 * Long型受信
	 */
	private final Long readLong() throws IOException {
		return new Long(in.readLong());
	}

	/**
	 * Byte型受信
	 */
	private final Byte readByte() throws IOException {
		return new Byte(in.readByte());
	}

}
