/*
 * Stand-in for the KMIP protocol adapter that server/api/OutboundKMIPService loads by name to push an
 * object to a KMIP client. It hands the object to the peer over a plain JDK socket: the identifier
 * (writeUTF), then the length and the encoded key or certificate bytes; the peer answers with one
 * boolean telling whether it took the object.
 */
package com.ibm.tklm.kmip.adapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;

public class OutboundKMIPService {

	public Boolean push(Integer type, String id, KMIPObject object, String host, Integer port) throws Exception {
		byte[] encoded = object instanceof KLMKey ? ((KLMKey) object).getKeyMaterial().getEncoded()
				: ((KLMCertificate) object).getCertificateMaterial().getEncoded();
		try (Socket socket = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(id);
			out.writeInt(encoded.length);
			out.write(encoded);
			out.flush();
			return new DataInputStream(socket.getInputStream()).readBoolean();
		}
	}
}
