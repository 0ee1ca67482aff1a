package com.ibm.tklm.keyserver.ekm.logic;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.keyserver.ekm.EkmServer;
import com.ibm.tklm.keyserver.ekm.transport.Transport;
import com.ibm.ws.security.core.ContextManagerFactory;
import java.util.LinkedList;
import javax.security.auth.Subject;

class EkmSessionThread extends Thread {
	// Crypto helper class
	CryptoHelper cryptoHelper = null;

	// EKM server config class
	EkmServer config;

	byte[] payload = null;

	// Loop control flag, cleared by stopRunning()
	boolean running = true;

	Transport transport;

	RequestHandler connector;

	// Queue holding pending requests
	LinkedList pendingRequests;

	int currentMask = initialMask;
	
	Config config2 = null;

	EventListener certificateValidator = null;

	private KMSDebug debug = KMSDebug.getInstance();

	private static String className;
	
	Audit audit = null;

	private static String logPrefix;
	private static String logSuffix;

	private static final String INTERNAL_TEXT;
	static final int SHARED_NUMBER = 19;
	static final String ALPHA_TEXT;
	static final String BETA_TEXT;
	static final String GAMMA_TEXT;
	static final String DELTA_TEXT;
	static final String EPSILON_TEXT;
	static final String ZETA_TEXT;
	static final String ETA_TEXT;
	static final String THETA_TEXT;
	private static final String[] MESSAGE_KEYS;

	static {
		String[] keys = new String[273];
		String[] target = keys;
		int index = 0;
		String encoded = "";
		int state = 272;
		// Decoded into locals first, since final fields cannot be assigned inside the loop
		String[] messageKeys = null;
		String internalValue = null;
		String alphaValue = null;
		String betaValue = null;
		String gammaValue = null;
		String deltaValue = null;
		String epsilonValue = null;
		String zetaValue = null;
		String etaValue = null;
		String thetaValue = null;
		decoding: while (true) {
			String decoded = decodeString(decodeChars(encoded));
			switch (state) {
				case 0:
					target[index] = decoded;
					target = keys;
					index = 2;
					encoded = "";
					state = 1;
					continue;
				case 1:
					target[index] = decoded;
					target = keys;
					index = 3;
					encoded = "";
					state = 2;
					continue;
				case 2:
					target[index] = decoded;
					target = keys;
					index = 4;
					encoded = "";
					state = 3;
					continue;
				case 3:
					target[index] = decoded;
					target = keys;
					index = 5;
					encoded = "";
					state = 4;
					continue;
				case 4:
					target[index] = decoded;
					target = keys;
					index = 6;
					encoded = "";
					state = 5;
					continue;
				case 5:
					target[index] = decoded;
					target = keys;
					index = 7;
					encoded = "";
					state = 6;
					continue;
				case 6:
					target[index] = decoded;
					target = keys;
					index = 8;
					encoded = "";
					state = 7;
					continue;
				case 7:
					target[index] = decoded;
					target = keys;
					index = 9;
					encoded = "";
					state = 8;
					continue;
				case 8:
					target[index] = decoded;
					target = keys;
					index = 10;
					encoded = "";
					state = 9;
					continue;
				case 9:
					target[index] = decoded;
					target = keys;
					index = 11;
					encoded = "";
					state = 10;
					continue;
				case 10:
					target[index] = decoded;
					target = keys;
					index = 12;
					encoded = "";
					state = 11;
					continue;
				case 11:
					target[index] = decoded;
					target = keys;
					index = 13;
					encoded = "";
					state = 12;
					continue;
				case 12:
					target[index] = decoded;
					target = keys;
					index = 14;
					encoded = "";
					state = 13;
					continue;
				case 13:
					target[index] = decoded;
					target = keys;
					index = 15;
					encoded = "";
					state = 14;
					continue;
				case 14:
					target[index] = decoded;
					target = keys;
					index = 16;
					encoded = "";
					state = 15;
					continue;
				case 15:
					target[index] = decoded;
					target = keys;
					index = 17;
					encoded = "";
					state = 16;
					continue;
				case 16:
					target[index] = decoded;
					target = keys;
					index = 18;
					encoded = "";
					state = 17;
					continue;
				case 17:
					target[index] = decoded;
					target = keys;
					index = 19;
					encoded = "";
					state = 18;
					continue;
				case 18:
					target[index] = decoded;
					target = keys;
					index = 20;
					encoded = "";
					state = 19;
					continue;
				case 19:
					target[index] = decoded;
					target = keys;
					index = 21;
					encoded = "";
					state = 20;
					continue;
				case 20:
					target[index] = decoded;
					target = keys;
					index = 22;
					encoded = "";
					state = 21;
					continue;
				case 21:
					target[index] = decoded;
					target = keys;
					index = 23;
					encoded = "";
					state = 22;
					continue;
				case 22:
					target[index] = decoded;
					target = keys;
					index = 24;
					encoded = "";
					state = 23;
					continue;
				case 23:
					target[index] = decoded;
					target = keys;
					index = 25;
					encoded = "";
					state = 24;
					continue;
				case 24:
					target[index] = decoded;
					target = keys;
					index = 26;
					encoded = "";
					state = 25;
					continue;
				case 25:
					target[index] = decoded;
					target = keys;
					index = 27;
					encoded = "";
					state = 26;
					continue;
				case 26:
					target[index] = decoded;
					target = keys;
					index = 28;
					encoded = "";
					state = 27;
					continue;
				case 27:
					target[index] = decoded;
					target = keys;
					index = 29;
					encoded = "";
					state = 28;
					continue;
				case 28:
					target[index] = decoded;
					target = keys;
					index = 30;
					encoded = "";
					state = 29;
					continue;
				case 29:
					target[index] = decoded;
					target = keys;
					index = 31;
					encoded = "";
					state = 30;
					continue;
				case 30:
					target[index] = decoded;
					target = keys;
					index = 32;
					encoded = "";
					state = 31;
					continue;
				case 31:
					target[index] = decoded;
					target = keys;
					index = 33;
					encoded = "";
					state = 32;
					continue;
				case 32:
					target[index] = decoded;
					target = keys;
					index = 34;
					encoded = "";
					state = 33;
					continue;
				case 33:
					target[index] = decoded;
					target = keys;
					index = 35;
					encoded = "";
					state = 34;
					continue;
				case 34:
					target[index] = decoded;
					target = keys;
					index = 36;
					encoded = "";
					state = 35;
					continue;
				case 35:
					target[index] = decoded;
					target = keys;
					index = 37;
					encoded = "";
					state = 36;
					continue;
				case 36:
					target[index] = decoded;
					target = keys;
					index = 38;
					encoded = "";
					state = 37;
					continue;
				case 37:
					target[index] = decoded;
					target = keys;
					index = 39;
					encoded = "";
					state = 38;
					continue;
				case 38:
					target[index] = decoded;
					target = keys;
					index = 40;
					encoded = "";
					state = 39;
					continue;
				case 39:
					target[index] = decoded;
					target = keys;
					index = 41;
					encoded = "";
					state = 40;
					continue;
				case 40:
					target[index] = decoded;
					target = keys;
					index = 42;
					encoded = "";
					state = 41;
					continue;
				case 41:
					target[index] = decoded;
					target = keys;
					index = 43;
					encoded = "";
					state = 42;
					continue;
				case 42:
					target[index] = decoded;
					target = keys;
					index = 44;
					encoded = "";
					state = 43;
					continue;
				case 43:
					target[index] = decoded;
					target = keys;
					index = 45;
					encoded = "";
					state = 44;
					continue;
				case 44:
					target[index] = decoded;
					target = keys;
					index = 46;
					encoded = "";
					state = 45;
					continue;
				case 45:
					target[index] = decoded;
					target = keys;
					index = 47;
					encoded = "";
					state = 46;
					continue;
				case 46:
					target[index] = decoded;
					target = keys;
					index = 48;
					encoded = "";
					state = 47;
					continue;
				case 47:
					target[index] = decoded;
					target = keys;
					index = 49;
					encoded = "";
					state = 48;
					continue;
				case 48:
					target[index] = decoded;
					target = keys;
					index = 50;
					encoded = "";
					state = 49;
					continue;
				case 49:
					target[index] = decoded;
					target = keys;
					index = 51;
					encoded = "";
					state = 50;
					continue;
				case 50:
					target[index] = decoded;
					target = keys;
					index = 52;
					encoded = "";
					state = 51;
					continue;
				case 51:
					target[index] = decoded;
					target = keys;
					index = 53;
					encoded = "";
					state = 52;
					continue;
				case 52:
					target[index] = decoded;
					target = keys;
					index = 54;
					encoded = "";
					state = 53;
					continue;
				case 53:
					target[index] = decoded;
					target = keys;
					index = 55;
					encoded = "";
					state = 54;
					continue;
				case 54:
					target[index] = decoded;
					target = keys;
					index = 56;
					encoded = "";
					state = 55;
					continue;
				case 55:
					target[index] = decoded;
					target = keys;
					index = 57;
					encoded = "";
					state = 56;
					continue;
				case 56:
					target[index] = decoded;
					target = keys;
					index = 58;
					encoded = "";
					state = 57;
					continue;
				case 57:
					target[index] = decoded;
					target = keys;
					index = 59;
					encoded = "";
					state = 58;
					continue;
				case 58:
					target[index] = decoded;
					target = keys;
					index = 60;
					encoded = "";
					state = 59;
					continue;
				case 59:
					target[index] = decoded;
					target = keys;
					index = 61;
					encoded = "";
					state = 60;
					continue;
				case 60:
					target[index] = decoded;
					target = keys;
					index = 62;
					encoded = "";
					state = 61;
					continue;
				case 61:
					target[index] = decoded;
					target = keys;
					index = 63;
					encoded = "";
					state = 62;
					continue;
				case 62:
					target[index] = decoded;
					target = keys;
					index = 64;
					encoded = "";
					state = 63;
					continue;
				case 63:
					target[index] = decoded;
					target = keys;
					index = 65;
					encoded = "";
					state = 64;
					continue;
				case 64:
					target[index] = decoded;
					target = keys;
					index = 66;
					encoded = "";
					state = 65;
					continue;
				case 65:
					target[index] = decoded;
					target = keys;
					index = 67;
					encoded = "";
					state = 66;
					continue;
				case 66:
					target[index] = decoded;
					target = keys;
					index = 68;
					encoded = "";
					state = 67;
					continue;
				case 67:
					target[index] = decoded;
					target = keys;
					index = 69;
					encoded = "";
					state = 68;
					continue;
				case 68:
					target[index] = decoded;
					target = keys;
					index = 70;
					encoded = "";
					state = 69;
					continue;
				case 69:
					target[index] = decoded;
					target = keys;
					index = 71;
					encoded = "";
					state = 70;
					continue;
				case 70:
					target[index] = decoded;
					target = keys;
					index = 72;
					encoded = "";
					state = 71;
					continue;
				case 71:
					target[index] = decoded;
					target = keys;
					index = 73;
					encoded = "";
					state = 72;
					continue;
				case 72:
					target[index] = decoded;
					target = keys;
					index = 74;
					encoded = "";
					state = 73;
					continue;
				case 73:
					target[index] = decoded;
					target = keys;
					index = 75;
					encoded = "";
					state = 74;
					continue;
				case 74:
					target[index] = decoded;
					target = keys;
					index = 76;
					encoded = "";
					state = 75;
					continue;
				case 75:
					target[index] = decoded;
					target = keys;
					index = 77;
					encoded = "";
					state = 76;
					continue;
				case 76:
					target[index] = decoded;
					target = keys;
					index = 78;
					encoded = "";
					state = 77;
					continue;
				case 77:
					target[index] = decoded;
					target = keys;
					index = 79;
					encoded = "";
					state = 78;
					continue;
				case 78:
					target[index] = decoded;
					target = keys;
					index = 80;
					encoded = "";
					state = 79;
					continue;
				case 79:
					target[index] = decoded;
					target = keys;
					index = 81;
					encoded = "";
					state = 80;
					continue;
				case 80:
					target[index] = decoded;
					target = keys;
					index = 82;
					encoded = "";
					state = 81;
					continue;
				case 81:
					target[index] = decoded;
					target = keys;
					index = 83;
					encoded = "";
					state = 82;
					continue;
				case 82:
					target[index] = decoded;
					target = keys;
					index = 84;
					encoded = "";
					state = 83;
					continue;
				case 83:
					target[index] = decoded;
					target = keys;
					index = 85;
					encoded = "";
					state = 84;
					continue;
				case 84:
					target[index] = decoded;
					target = keys;
					index = 86;
					encoded = "";
					state = 85;
					continue;
				case 85:
					target[index] = decoded;
					target = keys;
					index = 87;
					encoded = "";
					state = 86;
					continue;
				case 86:
					target[index] = decoded;
					target = keys;
					index = 88;
					encoded = "";
					state = 87;
					continue;
				case 87:
					target[index] = decoded;
					target = keys;
					index = 89;
					encoded = "";
					state = 88;
					continue;
				case 88:
					target[index] = decoded;
					target = keys;
					index = 90;
					encoded = "";
					state = 89;
					continue;
				case 89:
					target[index] = decoded;
					target = keys;
					index = 91;
					encoded = "";
					state = 90;
					continue;
				case 90:
					target[index] = decoded;
					target = keys;
					index = 92;
					encoded = "";
					state = 91;
					continue;
				case 91:
					target[index] = decoded;
					target = keys;
					index = 93;
					encoded = "";
					state = 92;
					continue;
				case 92:
					target[index] = decoded;
					target = keys;
					index = 94;
					encoded = "";
					state = 93;
					continue;
				case 93:
					target[index] = decoded;
					target = keys;
					index = 95;
					encoded = "";
					state = 94;
					continue;
				case 94:
					target[index] = decoded;
					target = keys;
					index = 96;
					encoded = "";
					state = 95;
					continue;
				case 95:
					target[index] = decoded;
					target = keys;
					index = 97;
					encoded = "";
					state = 96;
					continue;
				case 96:
					target[index] = decoded;
					target = keys;
					index = 98;
					encoded = "";
					state = 97;
					continue;
				case 97:
					target[index] = decoded;
					target = keys;
					index = 99;
					encoded = "";
					state = 98;
					continue;
				case 98:
					target[index] = decoded;
					target = keys;
					index = 100;
					encoded = "";
					state = 99;
					continue;
				case 99:
					target[index] = decoded;
					target = keys;
					index = 101;
					encoded = "";
					state = 100;
					continue;
				case 100:
					target[index] = decoded;
					target = keys;
					index = 102;
					encoded = "";
					state = 101;
					continue;
				case 101:
					target[index] = decoded;
					target = keys;
					index = 103;
					encoded = "";
					state = 102;
					continue;
				case 102:
					target[index] = decoded;
					target = keys;
					index = 104;
					encoded = "";
					state = 103;
					continue;
				case 103:
					target[index] = decoded;
					target = keys;
					index = 105;
					encoded = "";
					state = 104;
					continue;
				case 104:
					target[index] = decoded;
					target = keys;
					index = 106;
					encoded = "";
					state = 105;
					continue;
				case 105:
					target[index] = decoded;
					target = keys;
					index = 107;
					encoded = "";
					state = 106;
					continue;
				case 106:
					target[index] = decoded;
					target = keys;
					index = 108;
					encoded = "";
					state = 107;
					continue;
				case 107:
					target[index] = decoded;
					target = keys;
					index = 109;
					encoded = "";
					state = 108;
					continue;
				case 108:
					target[index] = decoded;
					target = keys;
					index = 110;
					encoded = "";
					state = 109;
					continue;
				case 109:
					target[index] = decoded;
					target = keys;
					index = 111;
					encoded = "";
					state = 110;
					continue;
				case 110:
					target[index] = decoded;
					target = keys;
					index = 112;
					encoded = "";
					state = 111;
					continue;
				case 111:
					target[index] = decoded;
					target = keys;
					index = 113;
					encoded = "";
					state = 112;
					continue;
				case 112:
					target[index] = decoded;
					target = keys;
					index = 114;
					encoded = "";
					state = 113;
					continue;
				case 113:
					target[index] = decoded;
					target = keys;
					index = 115;
					encoded = "";
					state = 114;
					continue;
				case 114:
					target[index] = decoded;
					target = keys;
					index = 116;
					encoded = "";
					state = 115;
					continue;
				case 115:
					target[index] = decoded;
					target = keys;
					index = 117;
					encoded = "";
					state = 116;
					continue;
				case 116:
					target[index] = decoded;
					target = keys;
					index = 118;
					encoded = "";
					state = 117;
					continue;
				case 117:
					target[index] = decoded;
					target = keys;
					index = 119;
					encoded = "";
					state = 118;
					continue;
				case 118:
					target[index] = decoded;
					target = keys;
					index = 120;
					encoded = "";
					state = 119;
					continue;
				case 119:
					target[index] = decoded;
					target = keys;
					index = 121;
					encoded = "";
					state = 120;
					continue;
				case 120:
					target[index] = decoded;
					target = keys;
					index = 122;
					encoded = "";
					state = 121;
					continue;
				case 121:
					target[index] = decoded;
					target = keys;
					index = 123;
					encoded = "";
					state = 122;
					continue;
				case 122:
					target[index] = decoded;
					target = keys;
					index = 124;
					encoded = "";
					state = 123;
					continue;
				case 123:
					target[index] = decoded;
					target = keys;
					index = 125;
					encoded = "";
					state = 124;
					continue;
				case 124:
					target[index] = decoded;
					target = keys;
					index = 126;
					encoded = "";
					state = 125;
					continue;
				case 125:
					target[index] = decoded;
					target = keys;
					index = 127;
					encoded = "";
					state = 126;
					continue;
				case 126:
					target[index] = decoded;
					target = keys;
					index = 128;
					encoded = "";
					state = 127;
					continue;
				case 127:
					target[index] = decoded;
					target = keys;
					index = 129;
					encoded = "";
					state = 128;
					continue;
				case 128:
					target[index] = decoded;
					target = keys;
					index = 130;
					encoded = "";
					state = 129;
					continue;
				case 129:
					target[index] = decoded;
					target = keys;
					index = 131;
					encoded = "";
					state = 130;
					continue;
				case 130:
					target[index] = decoded;
					target = keys;
					index = 132;
					encoded = "";
					state = 131;
					continue;
				case 131:
					target[index] = decoded;
					target = keys;
					index = 133;
					encoded = "";
					state = 132;
					continue;
				case 132:
					target[index] = decoded;
					target = keys;
					index = 134;
					encoded = "";
					state = 133;
					continue;
				case 133:
					target[index] = decoded;
					target = keys;
					index = 135;
					encoded = "";
					state = 134;
					continue;
				case 134:
					target[index] = decoded;
					target = keys;
					index = 136;
					encoded = "";
					state = 135;
					continue;
				case 135:
					target[index] = decoded;
					target = keys;
					index = 137;
					encoded = "";
					state = 136;
					continue;
				case 136:
					target[index] = decoded;
					target = keys;
					index = 138;
					encoded = "";
					state = 137;
					continue;
				case 137:
					target[index] = decoded;
					target = keys;
					index = 139;
					encoded = "";
					state = 138;
					continue;
				case 138:
					target[index] = decoded;
					target = keys;
					index = 140;
					encoded = "";
					state = 139;
					continue;
				case 139:
					target[index] = decoded;
					target = keys;
					index = 141;
					encoded = "";
					state = 140;
					continue;
				case 140:
					target[index] = decoded;
					target = keys;
					index = 142;
					encoded = "";
					state = 141;
					continue;
				case 141:
					target[index] = decoded;
					target = keys;
					index = 143;
					encoded = "";
					state = 142;
					continue;
				case 142:
					target[index] = decoded;
					target = keys;
					index = 144;
					encoded = "";
					state = 143;
					continue;
				case 143:
					target[index] = decoded;
					target = keys;
					index = 145;
					encoded = "";
					state = 144;
					continue;
				case 144:
					target[index] = decoded;
					target = keys;
					index = 146;
					encoded = "";
					state = 145;
					continue;
				case 145:
					target[index] = decoded;
					target = keys;
					index = 147;
					encoded = "";
					state = 146;
					continue;
				case 146:
					target[index] = decoded;
					target = keys;
					index = 148;
					encoded = "";
					state = 147;
					continue;
				case 147:
					target[index] = decoded;
					target = keys;
					index = 149;
					encoded = "";
					state = 148;
					continue;
				case 148:
					target[index] = decoded;
					target = keys;
					index = 150;
					encoded = "";
					state = 149;
					continue;
				case 149:
					target[index] = decoded;
					target = keys;
					index = 151;
					encoded = "";
					state = 150;
					continue;
				case 150:
					target[index] = decoded;
					target = keys;
					index = 152;
					encoded = "";
					state = 151;
					continue;
				case 151:
					target[index] = decoded;
					target = keys;
					index = 153;
					encoded = "";
					state = 152;
					continue;
				case 152:
					target[index] = decoded;
					target = keys;
					index = 154;
					encoded = "";
					state = 153;
					continue;
				case 153:
					target[index] = decoded;
					target = keys;
					index = 155;
					encoded = "";
					state = 154;
					continue;
				case 154:
					target[index] = decoded;
					target = keys;
					index = 156;
					encoded = "";
					state = 155;
					continue;
				case 155:
					target[index] = decoded;
					target = keys;
					index = 157;
					encoded = "";
					state = 156;
					continue;
				case 156:
					target[index] = decoded;
					target = keys;
					index = 158;
					encoded = "";
					state = 157;
					continue;
				case 157:
					target[index] = decoded;
					target = keys;
					index = 159;
					encoded = "";
					state = 158;
					continue;
				case 158:
					target[index] = decoded;
					target = keys;
					index = 160;
					encoded = "";
					state = 159;
					continue;
				case 159:
					target[index] = decoded;
					target = keys;
					index = 161;
					encoded = "";
					state = 160;
					continue;
				case 160:
					target[index] = decoded;
					target = keys;
					index = 162;
					encoded = "";
					state = 161;
					continue;
				case 161:
					target[index] = decoded;
					target = keys;
					index = 163;
					encoded = "";
					state = 162;
					continue;
				case 162:
					target[index] = decoded;
					target = keys;
					index = 164;
					encoded = "";
					state = 163;
					continue;
				case 163:
					target[index] = decoded;
					target = keys;
					index = 165;
					encoded = "";
					state = 164;
					continue;
				case 164:
					target[index] = decoded;
					target = keys;
					index = 166;
					encoded = "";
					state = 165;
					continue;
				case 165:
					target[index] = decoded;
					target = keys;
					index = 167;
					encoded = "";
					state = 166;
					continue;
				case 166:
					target[index] = decoded;
					target = keys;
					index = 168;
					encoded = "";
					state = 167;
					continue;
				case 167:
					target[index] = decoded;
					target = keys;
					index = 169;
					encoded = "";
					state = 168;
					continue;
				case 168:
					target[index] = decoded;
					target = keys;
					index = 170;
					encoded = "";
					state = 169;
					continue;
				case 169:
					target[index] = decoded;
					target = keys;
					index = 171;
					encoded = "";
					state = 170;
					continue;
				case 170:
					target[index] = decoded;
					target = keys;
					index = 172;
					encoded = "";
					state = 171;
					continue;
				case 171:
					target[index] = decoded;
					target = keys;
					index = 173;
					encoded = "";
					state = 172;
					continue;
				case 172:
					target[index] = decoded;
					target = keys;
					index = 174;
					encoded = "";
					state = 173;
					continue;
				case 173:
					target[index] = decoded;
					target = keys;
					index = 175;
					encoded = "";
					state = 174;
					continue;
				case 174:
					target[index] = decoded;
					target = keys;
					index = 176;
					encoded = "";
					state = 175;
					continue;
				case 175:
					target[index] = decoded;
					target = keys;
					index = 177;
					encoded = "";
					state = 176;
					continue;
				case 176:
					target[index] = decoded;
					target = keys;
					index = 178;
					encoded = "";
					state = 177;
					continue;
				case 177:
					target[index] = decoded;
					target = keys;
					index = 179;
					encoded = "";
					state = 178;
					continue;
				case 178:
					target[index] = decoded;
					target = keys;
					index = 180;
					encoded = "";
					state = 179;
					continue;
				case 179:
					target[index] = decoded;
					target = keys;
					index = 181;
					encoded = "";
					state = 180;
					continue;
				case 180:
					target[index] = decoded;
					target = keys;
					index = 182;
					encoded = "";
					state = 181;
					continue;
				case 181:
					target[index] = decoded;
					target = keys;
					index = 183;
					encoded = "";
					state = 182;
					continue;
				case 182:
					target[index] = decoded;
					target = keys;
					index = 184;
					encoded = "";
					state = 183;
					continue;
				case 183:
					target[index] = decoded;
					target = keys;
					index = 185;
					encoded = "";
					state = 184;
					continue;
				case 184:
					target[index] = decoded;
					target = keys;
					index = 186;
					encoded = "";
					state = 185;
					continue;
				case 185:
					target[index] = decoded;
					target = keys;
					index = 187;
					encoded = "";
					state = 186;
					continue;
				case 186:
					target[index] = decoded;
					target = keys;
					index = 188;
					encoded = "";
					state = 187;
					continue;
				case 187:
					target[index] = decoded;
					target = keys;
					index = 189;
					encoded = "";
					state = 188;
					continue;
				case 188:
					target[index] = decoded;
					target = keys;
					index = 190;
					encoded = "";
					state = 189;
					continue;
				case 189:
					target[index] = decoded;
					target = keys;
					index = 191;
					encoded = "";
					state = 190;
					continue;
				case 190:
					target[index] = decoded;
					target = keys;
					index = 192;
					encoded = "";
					state = 191;
					continue;
				case 191:
					target[index] = decoded;
					target = keys;
					index = 193;
					encoded = "";
					state = 192;
					continue;
				case 192:
					target[index] = decoded;
					target = keys;
					index = 194;
					encoded = "";
					state = 193;
					continue;
				case 193:
					target[index] = decoded;
					target = keys;
					index = 195;
					encoded = "";
					state = 194;
					continue;
				case 194:
					target[index] = decoded;
					target = keys;
					index = 196;
					encoded = "";
					state = 195;
					continue;
				case 195:
					target[index] = decoded;
					target = keys;
					index = 197;
					encoded = "";
					state = 196;
					continue;
				case 196:
					target[index] = decoded;
					target = keys;
					index = 198;
					encoded = "";
					state = 197;
					continue;
				case 197:
					target[index] = decoded;
					target = keys;
					index = 199;
					encoded = "";
					state = 198;
					continue;
				case 198:
					target[index] = decoded;
					target = keys;
					index = 200;
					encoded = "";
					state = 199;
					continue;
				case 199:
					target[index] = decoded;
					target = keys;
					index = 201;
					encoded = "";
					state = 200;
					continue;
				case 200:
					target[index] = decoded;
					target = keys;
					index = 202;
					encoded = "";
					state = 201;
					continue;
				case 201:
					target[index] = decoded;
					target = keys;
					index = 203;
					encoded = "";
					state = 202;
					continue;
				case 202:
					target[index] = decoded;
					target = keys;
					index = 204;
					encoded = "";
					state = 203;
					continue;
				case 203:
					target[index] = decoded;
					target = keys;
					index = 205;
					encoded = "";
					state = 204;
					continue;
				case 204:
					target[index] = decoded;
					target = keys;
					index = 206;
					encoded = "";
					state = 205;
					continue;
				case 205:
					target[index] = decoded;
					target = keys;
					index = 207;
					encoded = "";
					state = 206;
					continue;
				case 206:
					target[index] = decoded;
					target = keys;
					index = 208;
					encoded = "";
					state = 207;
					continue;
				case 207:
					target[index] = decoded;
					target = keys;
					index = 209;
					encoded = "";
					state = 208;
					continue;
				case 208:
					target[index] = decoded;
					target = keys;
					index = 210;
					encoded = "";
					state = 209;
					continue;
				case 209:
					target[index] = decoded;
					target = keys;
					index = 211;
					encoded = "";
					state = 210;
					continue;
				case 210:
					target[index] = decoded;
					target = keys;
					index = 212;
					encoded = "";
					state = 211;
					continue;
				case 211:
					target[index] = decoded;
					target = keys;
					index = 213;
					encoded = "";
					state = 212;
					continue;
				case 212:
					target[index] = decoded;
					target = keys;
					index = 214;
					encoded = "";
					state = 213;
					continue;
				case 213:
					target[index] = decoded;
					target = keys;
					index = 215;
					encoded = "";
					state = 214;
					continue;
				case 214:
					target[index] = decoded;
					target = keys;
					index = 216;
					encoded = "";
					state = 215;
					continue;
				case 215:
					target[index] = decoded;
					target = keys;
					index = 217;
					encoded = "";
					state = 216;
					continue;
				case 216:
					target[index] = decoded;
					target = keys;
					index = 218;
					encoded = "";
					state = 217;
					continue;
				case 217:
					target[index] = decoded;
					target = keys;
					index = 219;
					encoded = "";
					state = 218;
					continue;
				case 218:
					target[index] = decoded;
					target = keys;
					index = 220;
					encoded = "";
					state = 219;
					continue;
				case 219:
					target[index] = decoded;
					target = keys;
					index = 221;
					encoded = "";
					state = 220;
					continue;
				case 220:
					target[index] = decoded;
					target = keys;
					index = 222;
					encoded = "";
					state = 221;
					continue;
				case 221:
					target[index] = decoded;
					target = keys;
					index = 223;
					encoded = "";
					state = 222;
					continue;
				case 222:
					target[index] = decoded;
					target = keys;
					index = 224;
					encoded = "";
					state = 223;
					continue;
				case 223:
					target[index] = decoded;
					target = keys;
					index = 225;
					encoded = "";
					state = 224;
					continue;
				case 224:
					target[index] = decoded;
					target = keys;
					index = 226;
					encoded = "";
					state = 225;
					continue;
				case 225:
					target[index] = decoded;
					target = keys;
					index = 227;
					encoded = "";
					state = 226;
					continue;
				case 226:
					target[index] = decoded;
					target = keys;
					index = 228;
					encoded = "";
					state = 227;
					continue;
				case 227:
					target[index] = decoded;
					target = keys;
					index = 229;
					encoded = "";
					state = 228;
					continue;
				case 228:
					target[index] = decoded;
					target = keys;
					index = 230;
					encoded = "";
					state = 229;
					continue;
				case 229:
					target[index] = decoded;
					target = keys;
					index = 231;
					encoded = "";
					state = 230;
					continue;
				case 230:
					target[index] = decoded;
					target = keys;
					index = 232;
					encoded = "";
					state = 231;
					continue;
				case 231:
					target[index] = decoded;
					target = keys;
					index = 233;
					encoded = "";
					state = 232;
					continue;
				case 232:
					target[index] = decoded;
					target = keys;
					index = 234;
					encoded = "";
					state = 233;
					continue;
				case 233:
					target[index] = decoded;
					target = keys;
					index = 235;
					encoded = "";
					state = 234;
					continue;
				case 234:
					target[index] = decoded;
					target = keys;
					index = 236;
					encoded = "";
					state = 235;
					continue;
				case 235:
					target[index] = decoded;
					target = keys;
					index = 237;
					encoded = "";
					state = 236;
					continue;
				case 236:
					target[index] = decoded;
					target = keys;
					index = 238;
					encoded = "";
					state = 237;
					continue;
				case 237:
					target[index] = decoded;
					target = keys;
					index = 239;
					encoded = "";
					state = 238;
					continue;
				case 238:
					target[index] = decoded;
					target = keys;
					index = 240;
					encoded = "";
					state = 239;
					continue;
				case 239:
					target[index] = decoded;
					target = keys;
					index = 241;
					encoded = "";
					state = 240;
					continue;
				case 240:
					target[index] = decoded;
					target = keys;
					index = 242;
					encoded = "";
					state = 241;
					continue;
				case 241:
					target[index] = decoded;
					target = keys;
					index = 243;
					encoded = "";
					state = 242;
					continue;
				case 242:
					target[index] = decoded;
					target = keys;
					index = 244;
					encoded = "";
					state = 243;
					continue;
				case 243:
					target[index] = decoded;
					target = keys;
					index = 245;
					encoded = "";
					state = 244;
					continue;
				case 244:
					target[index] = decoded;
					target = keys;
					index = 246;
					encoded = "";
					state = 245;
					continue;
				case 245:
					target[index] = decoded;
					target = keys;
					index = 247;
					encoded = "";
					state = 246;
					continue;
				case 246:
					target[index] = decoded;
					target = keys;
					index = 248;
					encoded = "";
					state = 247;
					continue;
				case 247:
					target[index] = decoded;
					target = keys;
					index = 249;
					encoded = "";
					state = 248;
					continue;
				case 248:
					target[index] = decoded;
					target = keys;
					index = 250;
					encoded = "";
					state = 249;
					continue;
				case 249:
					target[index] = decoded;
					target = keys;
					index = 251;
					encoded = "";
					state = 250;
					continue;
				case 250:
					target[index] = decoded;
					target = keys;
					index = 252;
					encoded = "";
					state = 251;
					continue;
				case 251:
					target[index] = decoded;
					target = keys;
					index = 253;
					encoded = "";
					state = 252;
					continue;
				case 252:
					target[index] = decoded;
					target = keys;
					index = 254;
					encoded = "";
					state = 253;
					continue;
				case 253:
					target[index] = decoded;
					target = keys;
					index = 255;
					encoded = "";
					state = 254;
					continue;
				case 254:
					target[index] = decoded;
					target = keys;
					index = 256;
					encoded = "";
					state = 255;
					continue;
				case 255:
					target[index] = decoded;
					target = keys;
					index = 257;
					encoded = "";
					state = 256;
					continue;
				case 256:
					target[index] = decoded;
					target = keys;
					index = 258;
					encoded = "";
					state = 257;
					continue;
				case 257:
					target[index] = decoded;
					target = keys;
					index = 259;
					encoded = "";
					state = 258;
					continue;
				case 258:
					target[index] = decoded;
					target = keys;
					index = 260;
					encoded = "";
					state = 259;
					continue;
				case 259:
					target[index] = decoded;
					target = keys;
					index = 261;
					encoded = "";
					state = 260;
					continue;
				case 260:
					target[index] = decoded;
					target = keys;
					index = 262;
					encoded = "";
					state = 261;
					continue;
				case 261:
					target[index] = decoded;
					target = keys;
					index = 263;
					encoded = "";
					state = 262;
					continue;
				case 262:
					target[index] = decoded;
					target = keys;
					index = 264;
					encoded = "";
					state = 263;
					continue;
				case 263:
					target[index] = decoded;
					target = keys;
					index = 265;
					encoded = "";
					state = 264;
					continue;
				case 264:
					target[index] = decoded;
					target = keys;
					index = 266;
					encoded = "";
					state = 265;
					continue;
				case 265:
					target[index] = decoded;
					target = keys;
					index = 267;
					encoded = "";
					state = 266;
					continue;
				case 266:
					target[index] = decoded;
					target = keys;
					index = 268;
					encoded = "";
					state = 267;
					continue;
				case 267:
					target[index] = decoded;
					target = keys;
					index = 269;
					encoded = "";
					state = 268;
					continue;
				case 268:
					target[index] = decoded;
					target = keys;
					index = 270;
					encoded = "";
					state = 269;
					continue;
				case 269:
					target[index] = decoded;
					target = keys;
					index = 271;
					encoded = "";
					state = 270;
					continue;
				case 270:
					target[index] = decoded;
					target = keys;
					index = 272;
					encoded = "";
					state = 271;
					continue;
				case 271:
					{
						target[index] = decoded;
						messageKeys = keys;
						String nameEncoded = "";
						int nameState = -1;
						while (true) {
							String nameDecoded = decodeString(decodeChars(nameEncoded));
							switch (nameState) {
								case 0:
									logPrefix = nameDecoded;
									nameEncoded = "";
									nameState = 1;
									continue;
								case 1:
									logSuffix = nameDecoded;
									break decoding;
								default:
									className = nameDecoded;
									nameEncoded = "";
									nameState = 0;
									continue;
							}
						}
					}
				case 272:
					alphaValue = decoded;
					encoded = "";
					state = 273;
					continue;
				case 273:
					gammaValue = decoded;
					encoded = "";
					state = 274;
					continue;
				case 274:
					internalValue = decoded;
					encoded = "";
					state = 275;
					continue;
				case 275:
					betaValue = decoded;
					encoded = "";
					state = 276;
					continue;
				case 276:
					thetaValue = decoded;
					encoded = "";
					state = 277;
					continue;
				case 277:
					etaValue = decoded;
					encoded = "";
					state = 278;
					continue;
				case 278:
					zetaValue = decoded;
					encoded = "";
					state = 279;
					continue;
				case 279:
					epsilonValue = decoded;
					encoded = "";
					state = 280;
					continue;
				case 280:
					deltaValue = decoded;
					encoded = "";
					state = -1;
					continue;
				default:
					target[index] = decoded;
					target = keys;
					index = 1;
					encoded = "";
					state = 0;
					continue;
			}
		}
		MESSAGE_KEYS = messageKeys;
		INTERNAL_TEXT = internalValue;
		ALPHA_TEXT = alphaValue;
		BETA_TEXT = betaValue;
		GAMMA_TEXT = gammaValue;
		DELTA_TEXT = deltaValue;
		EPSILON_TEXT = epsilonValue;
		ZETA_TEXT = zetaValue;
		ETA_TEXT = etaValue;
		THETA_TEXT = thetaValue;
	}

	/**
	 * Initialize EkmSessionThread class with the following parameters:
	 * 
	 * @param new_transport
	 *            transport of the session
	 * @param ekmServer
	 *            EKM server configuration
	 * @param new_connector
	 *            request handler of the session
	 * @throws KLMException
	 */
	EkmSessionThread(Transport new_transport, EkmServer ekmServer,
			RequestHandler new_connector) throws KLMException {

		audit = Audit.getInstance();
		String methodName = MESSAGE_KEYS[1];
		debug.entry(MESSAGE_KEYS[2], className, methodName);

		transport = new_transport;
		config = ekmServer;

		connector = new_connector;
		pendingRequests = new LinkedList();

		cryptoHelper = new CryptoHelper(ekmServer);
		certificateValidator = new EventListener(ekmServer);
		config2 = Config.getInstance();

		debug.exit(MESSAGE_KEYS[2], className, methodName);
	}

	@Override
	public void run() {
		debug.entry(MESSAGE_KEYS[2], className, MESSAGE_KEYS[4] + getName());
		Object pending = null;

		try {
			debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[6], MESSAGE_KEYS[5] + pending);
			Subject subject = ContextManagerFactory.getInstance()
					.getServerSubject();
			ContextManagerFactory.getInstance().runAsSpecified(subject,
					new QueueDrainTask(this));
		} catch (Exception e) {
			debug.trace(MESSAGE_KEYS[2], className, MESSAGE_KEYS[6], e);
		}

		debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[4] + getName());
	}

	public void stopRunning() {
		debug.entry(MESSAGE_KEYS[2], className, MESSAGE_KEYS[271]);
		running = false;
		debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[271]);
	}

	LinkedList getPending() {
		debug.entry(MESSAGE_KEYS[2], className, MESSAGE_KEYS[233]);
		debug.exit(MESSAGE_KEYS[2], className, MESSAGE_KEYS[233]);
		return pendingRequests;
	}
}
