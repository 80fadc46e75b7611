/*
 * Loads and serves the endpoint URLs and tuning values the client needs to talk to its server. One
 * constructor builds every URL from fixed paths under a base URL. The others read a dictionary
 * from a property-list file, optionally downloading and DES-decrypting that file into a cache
 * first. The file may be an XML plist or a binary "bplist00" plist, and both are parsed into the
 * same nested HashMap/ArrayList/String/Long/Double/Boolean/byte[] tree. Every constructor resolves
 * all fields once, so the getters only return stored values or build URLs from stored strings.
 */
package com.telnonex.actrack;

import android.util.Base64;

import com.telnonex.support.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ActrackConfig {
	private static final Logger log = Logger.getLogger(ActrackConfig.class);

	private final URL initURL;
	private final URL uploadURL;
	private final URL downloadURL;
	private final URL updatePasswordURL;
	private final URL getMessageStringsURL;
	private final URL userUpdateURL;
	private final URL userCreateURL;
	private final URL webuiURL;
	private final URL webuinoauthURL;
	private final URL uploadEventURL;
	private final URL exportURL;
	private final URL importURL;
	private final String resetPasswordURL;
	private final String resetPasswordNewURL;
	private final String userAvatarURL;
	private final String teamAvatarURL;
	private final String namespaceIconURL;
	/**
	 * Parsed top-level dictionary, or null when built from a base URL; every lookup helper returns
	 * null or its default in that case.
	 */
	private final HashMap<String, Object> config;
	private final int connectTimeout;
	private final int readTimeout;
	private final boolean allowInvalidCert;
	private final String providerID;

	public ActrackConfig(URL serverBaseURL, String resetPasswordURL) throws IOException {
		this(serverBaseURL, resetPasswordURL, 0, 0, false);
	}

	/**
	 * Each path is resolved against serverBaseURL with standard relative-URL rules, so the base
	 * needs a trailing slash to keep its last path segment: a base ending in "/api/" gives
	 * ".../api/v2/actrack/init", while one ending in "/api" gives ".../v2/actrack/init". Zero
	 * timeouts mean downloadConfig-style callers leave connection defaults in place.
	 */
	public ActrackConfig(URL serverBaseURL, String resetPasswordURL, int connectTimeout, int readTimeout, boolean allowInvalidCert) throws IOException {
		initURL = new URL(serverBaseURL, "v2/actrack/init");
		uploadURL = new URL(serverBaseURL, "v2/actrack/upload");
		downloadURL = new URL(serverBaseURL, "v2/actrack/fetch");
		updatePasswordURL = new URL(serverBaseURL, "v1/actrack/updatepassword");
		getMessageStringsURL = new URL(serverBaseURL, "v1/actrack/getmessagestrings");
		userUpdateURL = new URL(serverBaseURL, "v2/actrack/userupdate");
		userCreateURL = new URL(serverBaseURL, "v2/actrack/usercreate");
		webuiURL = new URL(serverBaseURL, "v2/actrack/webui");
		webuinoauthURL = new URL(serverBaseURL, "v2/actrack/webuinoauth");
		uploadEventURL = new URL(serverBaseURL, "v2/actrack/webuiuploadevent");
		// Export points at the same upload path as uploadURL here.
		exportURL = new URL(serverBaseURL, "v2/actrack/upload");
		importURL = null;
		this.resetPasswordURL = resetPasswordURL;
		// Both reset fields share the one string passed in.
		this.resetPasswordNewURL = resetPasswordURL;
		userAvatarURL = null;
		teamAvatarURL = null;
		namespaceIconURL = null;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.allowInvalidCert = allowInvalidCert;
		config = null;
		providerID = "CHRONOS";
	}

	public ActrackConfig(URL configURL, File cacheFile, String cipherKey) throws Exception {
		this(configURL, cacheFile, cipherKey, 0, 0, false);
	}

	/**
	 * The download must run before parsing, because parseConfig reads whatever cacheFile holds
	 * afterwards. If the download fails, that is the previously cached copy.
	 */
	public ActrackConfig(URL configURL, File cacheFile, String cipherKey, int connectTimeout, int readTimeout, boolean allowInvalidCert) throws Exception {
		downloadConfig(configURL, cacheFile, cipherKey, connectTimeout, readTimeout);
		config = parseConfig(cacheFile);

		for (String key : config.keySet())
			log.debug(key + '=' + getValue(key));

		// With several keys, getValue takes the first key present, so a "Muv" entry always wins
		// over its "Actrack" counterpart. These required URLs are passed straight to new URL,
		// while fetch, no-auth web, upload-event and export tolerate a missing key and become
		// null.
		initURL = new URL((String)getValue("MuvServerInitialHelloURL", "ActrackServerInitialHelloURL"));
		uploadURL = new URL((String)getValue("MuvServerUploadURL", "ActrackServerUploadURL"));
		String fetchString = (String)getValue("ActrackServerFetchURL");
		if (fetchString != null)
			downloadURL = new URL(fetchString);
		else
			downloadURL = null;
		updatePasswordURL = new URL((String)getValue("MuvServerPasswordChangeURL", "ActrackServerPasswordChangeURL"));
		getMessageStringsURL = null;
		userUpdateURL = new URL((String)getValue("MuvServerUserUpdateURL", "ActrackServerUserUpdateURL"));
		userCreateURL = new URL((String)getValue("MuvServerUserCreateURL", "ActrackServerUserCreateURL"));
		webuiURL = new URL((String)getValue("MuvServerDownloadURL", "ActrackServerDownloadURL"));
		String webinoauthString = (String)getValue("ActrackServerWebNoAuthURL");
		if (webinoauthString != null)
			webuinoauthURL = new URL(webinoauthString);
		else
			webuinoauthURL = null;
		String uploadEventURL = (String)getValue("ActrackServerUploadEventURL");
		this.uploadEventURL = uploadEventURL != null ? new URL(uploadEventURL) : null;
		// Export reads only the "Actrack" upload key, so a file that sets just the "Muv" upload
		// key leaves exportURL null even though uploadURL is set.
		String exportString = (String)getValue("ActrackServerUploadURL");
		if (exportString != null)
			exportURL = new URL(exportString);
		else
			exportURL = null;
		importURL = null;
		resetPasswordURL = (String)getValue("ActrackServerForgotPassword");
		resetPasswordNewURL = (String)getValue("ActrackResetPasswordUrlRelease");
		userAvatarURL = (String)getValue("MuvUserAvatarURL", "ActrackUserAvatarURL");
		teamAvatarURL = (String)getValue("MuvTeamAvatarURL", "ActrackTeamAvatarURL");
		namespaceIconURL = (String)getValue("MuvNamespaceIconURL", "ActrackNamespaceIconURL");
		// Lookup order is a top-level key first, then the same key inside the "AndroidParameters"
		// sub-dictionary, then the constructor argument. For example, with no top-level entry and
		// AndroidParameters holding 5000, the result is 5000.
		this.connectTimeout = getInt("ActrackConnectTimeout", getSubdictInt("ActrackConnectTimeout", connectTimeout, "AndroidParameters"));
		this.readTimeout = getInt("ActrackReadTimeout", getSubdictInt("ActrackReadTimeout", readTimeout, "AndroidParameters"));
		this.allowInvalidCert = allowInvalidCert;
		// Provider ID is read only from the AndroidParameters sub-dictionary and falls back to
		// "CHRONOS".
		String providerID = getSubdictString("ActrackProviderID", "AndroidParameters");
		if (providerID == null)
			providerID = "CHRONOS";
		this.providerID = providerID;
	}

	/**
	 * Reads an already-present plist without downloading. Timeouts default to 2000 when neither
	 * the top level nor AndroidParameters sets them, and the invalid-certificate flag comes from
	 * the file rather than a parameter.
	 */
	public ActrackConfig(File configFile) throws Exception {
		config = parseConfig(configFile);

		for (String key : config.keySet())
			log.debug(key + '=' + getValue(key));

		initURL = new URL((String)getValue("MuvServerInitialHelloURL", "ActrackServerInitialHelloURL"));
		uploadURL = new URL((String)getValue("MuvServerUploadURL", "ActrackServerUploadURL"));
		String fetchString = (String)getValue("ActrackServerFetchURL");
		if (fetchString != null)
			downloadURL = new URL(fetchString);
		else
			downloadURL = null;
		updatePasswordURL = new URL((String)getValue("MuvServerPasswordChangeURL", "ActrackServerPasswordChangeURL"));
		getMessageStringsURL = null;
		userUpdateURL = new URL((String)getValue("MuvServerUserUpdateURL", "ActrackServerUserUpdateURL"));
		userCreateURL = new URL((String)getValue("MuvServerUserCreateURL", "ActrackServerUserCreateURL"));
		webuiURL = new URL((String)getValue("MuvServerDownloadURL", "ActrackServerDownloadURL"));
		String webinoauthString = (String)getValue("ActrackServerWebNoAuthURL");
		if (webinoauthString != null)
			webuinoauthURL = new URL(webinoauthString);
		else
			webuinoauthURL = null;
		String uploadEventURL = (String)getValue("ActrackServerUploadEventURL");
		this.uploadEventURL = uploadEventURL != null ? new URL(uploadEventURL) : null;
		String exportString = (String)getValue("ActrackServerUploadURL");
		if (exportString != null)
			exportURL = new URL(exportString);
		else
			exportURL = null;
		importURL = null;
		resetPasswordURL = (String)getValue("ActrackServerForgotPassword");
		resetPasswordNewURL = (String)getValue("ActrackResetPasswordUrlRelease");
		userAvatarURL = (String)getValue("MuvUserAvatarURL", "ActrackUserAvatarURL");
		teamAvatarURL = (String)getValue("MuvTeamAvatarURL", "ActrackTeamAvatarURL");
		namespaceIconURL = (String)getValue("MuvNamespaceIconURL", "ActrackNamespaceIconURL");
		connectTimeout = getInt("ActrackConnectTimeout", getSubdictInt("ActrackConnectTimeout", 2000, "AndroidParameters"));
		readTimeout = getInt("ActrackReadTimeout", getSubdictInt("ActrackReadTimeout", 2000, "AndroidParameters"));
		allowInvalidCert = getBool("ActrackAllowInvalidCert", false);
		String providerID = getSubdictString("ActrackProviderID", "AndroidParameters");
		if (providerID == null)
			providerID = "CHRONOS";
		this.providerID = providerID;
	}

	/**
	 * Returns the value of the first key that exists in the map, even if a later key would also
	 * match. It yields null when none match or when there is no parsed config.
	 */
	public Object getValue(String ... keys) {
		if (config == null)
			return null;
		for (String key : keys)
			if (config.containsKey(key))
				return config.get(key);
		return null;
	}

	public String getString(String ... keys) {
		return (String)getValue(keys);
	}

	/**
	 * The instanceof test also rejects null, so a missing key or a non-numeric value such as a
	 * String gives defaultValue.
	 */
	public long getLong(String key, long defaultValue) {
		Object obj = getValue(key);
		return obj != null && obj instanceof Number ? ((Number)obj).longValue() : defaultValue;
	}

	/**
	 * Narrowing cast keeps the low 32 bits, so a stored value above Integer.MAX_VALUE wraps rather
	 * than clamping.
	 */
	public int getInt(String key, long defaultValue) {
		return (int)getLong(key,  defaultValue);
	}

	public boolean getBool(String key, boolean defaultValue) {
		Object obj = getValue(key);
		return obj != null && obj instanceof Boolean ? ((Boolean)obj).booleanValue() : defaultValue;
	}

	/**
	 * Walks dictKeys as a path of nested dictionaries from the top level and then looks up key in
	 * the last one. A missing step or a null config gives null. A step whose value is not a
	 * HashMap throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public Object getSubdictValue(String key, String ... dictKeys) {
		HashMap<String,Object> dict = config;
		for (String dictKey : dictKeys)
			if (dict != null)
				dict = (HashMap<String,Object>)dict.get(dictKey);
		return (dict == null) ? null : dict.get(key);
	}

	public String getSubdictString(String key, String ... dictKeys) {
		return (String)getSubdictValue(key, dictKeys);
	}

	public long getSubdictLong(String key, long defaultValue, String ... dictKeys) {
		Object o = getSubdictValue(key, dictKeys);
		return (o != null) && (o instanceof Number) ? ((Number)o).longValue() : defaultValue;
	}

	public int getSubdictInt(String key, int defaultValue, String ... dictKeys) {
		Object o = getSubdictValue(key, dictKeys);
		return (o != null) && (o instanceof Number) ? ((Number)o).intValue() : defaultValue;
	}

	public boolean getSubdictBool(String key, boolean defaultValue, String ... dictKeys) {
		Object o = getSubdictValue(key, dictKeys);
		return (o != null) && (o instanceof Boolean) ? ((Boolean)o).booleanValue() : defaultValue;
	}

	private static void downloadConfig(URL configURL, File cacheFile, String cipherKey, int connectTimeout, int readTimeout) throws IOException {
		// The temp file lives beside the cache file, so the final rename stays within one
		// directory. If createTempFile throws, the IOException reaches the caller, unlike failures
		// later on.
		File tmpFile = File.createTempFile("actrack", "tmp", cacheFile.getParentFile());
		try {
			Cipher cipher;
			try {
				// Initialize
				byte[] key = new byte[cipherKey.length() / 2];
				for (int i = 0; i < key.length; i++)
					key[i] = (byte)Integer.parseInt(cipherKey.substring(i * 2, i * 2 + 2), 16);
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));

				// Download and write to temp file
				URLConnection conn = configURL.openConnection();
				// Non-positive timeouts leave the URLConnection defaults untouched.
				if (connectTimeout > 0)
					conn.setConnectTimeout(connectTimeout);
				if (readTimeout > 0)
					conn.setReadTimeout(readTimeout);
				// Bytes are decrypted as they are read, and the final read strips PKCS5 padding,
				// so the temp file receives plaintext.
				CipherInputStream in = new CipherInputStream(conn.getInputStream(), cipher);
				try {
					FileOutputStream out = new FileOutputStream(tmpFile);
					try {
						byte[] buf = new byte[2048];
						for (int n = in.read(buf); n >= 0; n = in.read(buf))
							out.write(buf, 0, n);
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}

				// Rename tmp file to cache file.
				tmpFile.renameTo(cacheFile);
			} catch (Exception e) {
				// Any failure in key parsing, cipher setup, download or rename is printed and
				// swallowed. The cache file then keeps its earlier contents.
				e.printStackTrace();
			}
		} finally {
			// After a successful rename the temp path no longer exists, so this only removes a
			// partial download left by a failure.
			tmpFile.delete();
		}
	}

	/**
	 * Reads the whole file into memory and chooses a parser by its leading bytes. Any other format
	 * returns null.
	 */
	private static HashMap<String,Object> parseConfig(File cacheFile) throws Exception {
		FileInputStream fin = new FileInputStream(cacheFile);
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[2048];
			for (int n = fin.read(buf); n >= 0; n = fin.read(buf))
				baout.write(buf, 0, n);
		} finally {
			fin.close();
		}
		byte[] configBytes = baout.toByteArray();

		// The file must hold at least eight bytes for these index checks. XML is recognised by a
		// literal "<?xml" prefix, so a byte-order mark or leading whitespace falls through to the
		// bplist check.
		if (configBytes[0] == '<' && configBytes[1] == '?' && configBytes[2] == 'x' && configBytes[3] == 'm' && configBytes[4] == 'l') {
			HashMap<String, Object> xml = parseXML(new ByteArrayInputStream(configBytes));
			return xml;
		}
		if (configBytes[0] == 'b' && configBytes[1] == 'p' && configBytes[2] == 'l' && configBytes[3] == 'i' && configBytes[4] == 's' && configBytes[5] == 't' && configBytes[6] == '0' && configBytes[7] == '0') {
			HashMap<String, Object> bpList = parseBPList(configBytes);
			return bpList;
		}
		return null;
	}

	/**
	 * Kind of element currently open in the XML plist; None covers unrecognised elements, whose
	 * content is discarded.
	 */
	private enum SAX { None, True, False, Key, String, Integer, Real, Dict, Array, Data }

	/**
	 * One frame of the parse stack, linked through parent. A Dict frame also holds the pending key
	 * that names its next child value.
	 */
	private static class SAXState {
		final SAX sax;
		final SAXState parent;
		String key;
		final HashMap<String,Object> dict;
		final ArrayList<Object> array;
		final StringBuilder value;

		/**
		 * The root frame writes straight into the map that parseXML returns, so top-level entries
		 * need no final copy.
		 */
		SAXState(HashMap<String,Object> config) {
			sax = SAX.Dict;
			parent = null;
			dict = config;
			array = null;
			value = null;
		}

		/**
		 * Only the container or buffer this element kind needs is allocated; the others stay null.
		 */
		SAXState(SAX sax, SAXState parent) {
			this.sax = sax;
			this.parent = parent;

			HashMap<String,Object> dict = null;
			ArrayList<Object> array = null;
			StringBuilder value = null;

			switch (sax) {
			case None:
			case True:
			case False:
				break;

			case Key:
			case String:
			case Integer:
			case Real:
			case Data:
				value = new StringBuilder();
				break;

			case Dict:
				dict = new HashMap<String,Object>();
				break;

			case Array:
				array = new ArrayList<Object>();
				break;
			}

			this.dict = dict;
			this.array = array;
			this.value = value;
		}

		/**
		 * Leaf kinds cannot hold children, so values nested inside them are dropped. A Dict stores
		 * under the last key seen and clears it, so a value with no preceding key is stored under
		 * null.
		 */
		void addObject(Object object) {
			switch (sax) {
			case None:
			case True:
			case False:
			case Key:
			case String:
			case Integer:
			case Real:
				break;

			case Dict:
				dict.put(key, object);
				key = null;
				break;

			case Array:
				array.add(object);
				break;

			case Data:
				break;
			}
		}
	}

	/**
	 * SAX events drive a stack of SAXState frames. Start tags push, text is buffered in leaf
	 * frames, and end tags pop the frame, convert its text, and attach the result to the new top
	 * frame.
	 */
	private static HashMap<String,Object> parseXML(InputStream in) throws Exception {
		final HashMap<String,Object> config = new HashMap<String,Object>();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// If the parser rejects either feature, parsing continues with the parser's own
			// settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}

		factory.newSAXParser().parse(in, new DefaultHandler() {
			SAXState state = null;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Names are matched on localName, which is filled because the factory is
				// namespace-aware.
				if      ("key".equals(localName))		state = new SAXState(SAX.Key, state);
				else if ("string".equals(localName))	state = new SAXState(SAX.String, state);
				else if ("integer".equals(localName))	state = new SAXState(SAX.Integer, state);
				else if ("real".equals(localName))		state = new SAXState(SAX.Real, state);
				else if ("data".equals(localName))		state = new SAXState(SAX.Data, state);
				else if ("true".equals(localName))		state = new SAXState(SAX.True, state);
				else if ("false".equals(localName))		state = new SAXState(SAX.False, state);
				else if ("dict".equals(localName)) {
					// Any dict opened while no frame is active maps onto the returned map. The
					// surrounding plist element pushes no frame, so its end tag finds the stack
					// empty and is ignored.
					if (state == null)					state = new SAXState(config);
					else								state = new SAXState(SAX.Dict, state);
				}
				else if ("array".equals(localName))		state = new SAXState(SAX.Array, state);
				else if ("plist".equals(localName))		{}	// skip
				else 									state = new SAXState(SAX.None, state);
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// Text may arrive in several chunks per element, hence appending. Whitespace
				// between container children is ignored.
				if (state != null)
					switch (state.sax) {
					case None:
					case True:
					case False:
						break;

					case Key:
					case String:
					case Integer:
					case Real:
					case Data:
						state.value.append(ch, start, length);
						break;

					case Dict:
					case Array:
						break;
					}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				// Popping first makes the parent the target. When the root frame ends the stack
				// becomes empty and nothing is attached.
				if (state != null) {
					SAXState endedState = state;
					state = state.parent;
					if (state != null)
						switch (endedState.sax) {
						case None:
							break;
						case Key:
							// A key is not stored as a value; it only names the next value added
							// to the enclosing dict.
							state.key = endedState.value.toString();
							break;
						case String:
							state.addObject(endedState.value.toString());
							break;
						case Integer:
							// Integers become Long and reals Double, matching the binary parser,
							// so getVersion's Long cast fits both formats. Malformed numeric text
							// throws NumberFormatException, which aborts the parse.
							state.addObject(new Long(endedState.value.toString()));
							break;
						case Real:
							state.addObject(new Double(endedState.value.toString()));
							break;
						case Data:
							state.addObject(Base64.decode(endedState.value.toString(), Base64.DEFAULT));
							break;
						case True:
							state.addObject(Boolean.TRUE);
							break;
						case False:
							state.addObject(Boolean.FALSE);
							break;
						case Dict:
							state.addObject(endedState.dict);
							break;
						case Array:
							state.addObject(endedState.array);
							break;
						}
				}
			}
		});

		return config;
	}

	private static HashMap<String,Object> parseBPList(byte[] bplist) throws Exception {
		// Trailer fields at the end of the file
		int offsetSize = bplistInt(bplist, bplist.length - 26, bplist.length - 25);
		// The trailer is the file's last 32 bytes. Offset size and reference size are single bytes
		// at -26 and -25, and object count, top-object index and offset-table position are 8-byte
		// fields at -24, -16 and -8.
		int objectRefSize = bplistInt(bplist, bplist.length - 25, bplist.length - 24);
		int numObjects = bplistInt(bplist, bplist.length - 24, bplist.length - 16);
		int topObject = bplistInt(bplist, bplist.length - 16, bplist.length - 8);
		int offsetTableOffset = bplistInt(bplist, bplist.length - 8, bplist.length);
		// Entry i of the offset table occupies offsetSize bytes starting at offsetTableOffset + i
		// * offsetSize and gives that object's byte position. With offsetSize 2, entry 3 starts 6
		// bytes into the table.
		int[] offsetTable = new int[numObjects];
		for (int i = 0; i < offsetTable.length; i++)
			offsetTable[i] = bplistInt(bplist, i * offsetSize + offsetTableOffset, (i + 1) * offsetSize + offsetTableOffset);
		// The top object is assumed to be a dictionary and is decoded directly as one.
		HashMap<String,Object> ret = bplistDict(bplist, offsetTable, objectRefSize, topObject);
		return ret;
	}

	/**
	 * Reads bytes [start, end) as a big-endian unsigned number. Bytes 0x01 0x2C give (0x01 << 8) |
	 * 0x2C = 300. More than four bytes keep only the low 32 bits, which is how the 8-byte trailer
	 * fields fit in an int.
	 */
	private static int bplistInt(byte[] bplist, int start, int end) {
		int ret = 0;
		for (int i = start; i < end; i++)
			ret = (ret << 8) | (bplist[i] & 255);
		return ret;
	}

	private static long bplistLong(byte[] bplist, int start, int end) {
		long ret = 0;
		for (int i = start; i < end; i++)
			ret = (ret << 8) | (bplist[i] & 255);
		return ret;
	}

	/**
	 * Widths of four bytes or fewer are read as a float, wider ones as a double.
	 */
	private static double bplistReal(byte[] bplist, int start, int end) {
		if (end - start <= 4)
			return Float.intBitsToFloat(bplistInt(bplist, start, end));
		else
			return Double.longBitsToDouble(bplistLong(bplist, start, end));
	}

	/**
	 * Decodes the object at index object recursively. The high nibble of the marker byte selects
	 * the type and the low nibble carries a size or count.
	 */
	private static Object bplistObject(byte[] bplist, int[] offsetTable, int objectRefSize, int object) throws Exception {
		int offset = offsetTable[object];
		byte type = bplist[offset];
		switch (type & 0xF0) {
		case 0x00:
			switch (type) {
			case 0x08: return Boolean.FALSE;
			case 0x09: return Boolean.TRUE;
			default:
				break;
			}
			break;
		// The low nibble n gives 2^n bytes, so nibble 0 reads 1 byte and nibble 3 reads 8.
		case 0x10: return bplistLong(bplist, offset + 1, offset + 1 + (1 << (type & 0x0F)));
		case 0x20: return bplistReal(bplist, offset + 1, offset + 1 + (1 << (type & 0x0F)));
		case 0x40: {	// data
				int length = type & 0x0F;
				int start = 1;
				// Low nibble 0xF means the real length follows as an integer object. Its marker's
				// low nibble n gives a 2^n-byte length, and the content then starts after the
				// marker, the integer marker and those length bytes. For 0x5F 0x10 0x20 the length
				// is 32 and the content starts at offset + 3.
				if (length == 0x0F) {
					int lengthLength = 1 << (bplist[offset + 1] & 0x0F);
					start = lengthLength + 2;
					length = bplistInt(bplist, offset + 2, offset + 2 + lengthLength);
				}
				byte[] data = new byte[length];
				System.arraycopy(bplist, offset + start, data, 0, length);
				return data;
			}
		case 0x50: {	// string
				int length = type & 0x0F;
				int start = 1;
				if (length == 0x0F) {
					int lengthLength = 1 << (bplist[offset + 1] & 0x0F);
					start = lengthLength + 2;
					length = bplistInt(bplist, offset + 2, offset + 2 + lengthLength);
				}
				return new String(bplist, offset + start, length, "ASCII");
			}
		case 0x60: {	// string (unicode)
				int length = type & 0x0F;
				int start = 1;
				if (length == 0x0F) {
					int lengthLength = 1 << (bplist[offset + 1] & 0x0F);
					start = lengthLength + 2;
					length = bplistInt(bplist, offset + 2, offset + 2 + lengthLength);
				}
				// The length counts UTF-16 units, so twice that many bytes are read.
				return new String(bplist, offset + start, length * 2, "UTF-16BE");
			}
		case 0xA0: {	// array
				ArrayList<Object> array = new ArrayList<Object>();
				int length = type & 0x0F;
				int start = 1;
				if (length == 0x0F) {
					int lengthLength = 1 << (bplist[offset + 1] & 0x0F);
					start = lengthLength + 2;
					length = bplistInt(bplist, offset + 2, offset + 2 + lengthLength);
				}
				for (int i = 0; i < length; i++) {
					// Element references are packed objectRefSize bytes each right after the
					// header, and each is an index into offsetTable.
					int objRef = bplistInt(bplist, offset + start + i * objectRefSize, offset + start + (i + 1) * objectRefSize);
					array.add(bplistObject(bplist, offsetTable, objectRefSize, objRef));
				}
				return array;
			}
		case 0xD0: {	// dict
				return bplistDict(bplist, offsetTable, objectRefSize, object);
			}
		default:
			break;
		}
		// Marker types not handled above, including bytes other than false and true in the 0x0
		// group, throw AssertionError.
		throw new AssertionError();
	}

	/**
	 * A dictionary stores all of its key references first and then all of its value references.
	 * With 2 entries and 1-byte references, the keys sit at offset + 1 and + 2 and the values at +
	 * 3 and + 4. Keys must decode to Strings.
	 */
	private static HashMap<String,Object> bplistDict(byte[] bplist, int[] offsetTable, int objectRefSize, int object) throws Exception {
		HashMap<String,Object> dict = new HashMap<String,Object>();
		int offset = offsetTable[object];
		byte type = bplist[offset];
		int length = bplist[offset] & 0x0F;
		int start = 1;
		if (length == 0x0F) {
			int lengthLength = 1 << (bplist[offset + 1] & 0x0F);
			start = lengthLength + 2;
			length = bplistInt(bplist, offset + 2, offset + 2 + lengthLength);
		}
		for (int i = 0; i < length; i++) {
			int keyRef = bplistInt(bplist, offset + start + i * objectRefSize, offset + start + (i + 1) * objectRefSize);
			int valRef = bplistInt(bplist, offset + start + (length + i) * objectRefSize, offset + start + (length + i + 1) * objectRefSize);
			dict.put((String)bplistObject(bplist, offsetTable, objectRefSize, keyRef), bplistObject(bplist, offsetTable, objectRefSize, valRef));
		}
		return dict;
	}

	/**
	 * Returns -1 when the version entry is absent or when there is no parsed config.
	 */
	public long getVersion() {
		Long ret = (Long)getValue("ConfigFileVersion");
		return (ret == null ? -1 : ret.longValue());
	}

	public URL getInitURL() {
		return initURL;
	}

	public URL getUploadURL() {
		return uploadURL;
	}

	public URL getDownloadURL() {
		return downloadURL;
	}

	public URL getUpdatePasswordURL() {
		return updatePasswordURL;
	}

	public URL getGetMessageStringsURL() {
		return getMessageStringsURL;
	}

	public URL getUserUpdateURL() {
		return userUpdateURL;
	}

	public URL getUserCreateURL() {
		return userCreateURL;
	}

	public URL getWebuiURL() {
		return webuiURL;
	}

	public URL getWebuinoauthURL() {
		return webuinoauthURL;
	}

	public URL getUploadEventURL() {
		return uploadEventURL;
	}

	public URL getExportURL() {
		return exportURL;
	}

	public URL getImportURL() {
		return importURL;
	}

	/**
	 * The encoded username is appended directly, so the stored prefix must already end where the
	 * name belongs.
	 */
	public URL getResetPasswordURL(String username) throws IOException {
		return new URL(resetPasswordURL + URLEncoder.encode(username, "UTF-8"));
	}

	public URL getResetPasswordNewURL() throws IOException {
		return new URL(resetPasswordNewURL);
	}

	/**
	 * Query parameters are appended with "?", so the stored URL is expected to have no query of
	 * its own.
	 */
	public URL getResetPasswordNewURL(String email) throws IOException {
		return new URL(resetPasswordNewURL + "?app=true&email=" + URLEncoder.encode(email, "UTF-8"));
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public boolean getAllowInvalidCert() {
		return allowInvalidCert;
	}

	/**
	 * A "?" is inserted only when optInParams does not already start with one. For example, "a=1"
	 * becomes "?a=1", while "?a=1" is used as-is.
	 */
	public URL getEmailPrefsURL(String optInParams) throws IOException {
		return new URL(config.get("UrlEmailPrefs").toString() + (optInParams.startsWith("?")?"":"?") + optInParams);
	}

	public String getProviderID () {
		return providerID;
	}
}
