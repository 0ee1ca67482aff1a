/*
 * Stand-in for the host's JAX-RS entity provider of the JSON4J types: reads a request body of any content
 * type into a JSONObject/OrderedJSONObject/JSONArray parameter (JSONObject.parse) and writes those types as
 * UTF-8 JSON text. Registered by IBMRestServlet.
 */
package com.ibm.websphere.jaxrs.server;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes(MediaType.WILDCARD)
@Produces(MediaType.WILDCARD)
public class JSONProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return isWriteable(type, genericType, annotations, mediaType);
	}

	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
			InputStream entityStream) throws IOException {
		Object value = JSONObject.parse(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
		if (value != null && !type.isInstance(value)) {
			throw new BadRequestException("the body is no " + type.getSimpleName());
		}
		return value;
	}

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return JSONObject.class.isAssignableFrom(type) || JSONArray.class.isAssignableFrom(type);
	}

	public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		entityStream.write(value.toString().getBytes(StandardCharsets.UTF_8));
	}
}
