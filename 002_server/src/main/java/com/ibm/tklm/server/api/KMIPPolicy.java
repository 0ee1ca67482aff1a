package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class reads the KMIP policy file and finds whether operation is allowed
 * to be performed.
 * 
 */
public class KMIPPolicy
{
    /*
     * A hashmap to store general policy info
     */
    private HashMap generalPolicy = new HashMap();

    /*
     * A hashmap to store policy info for secret objects: private key, secret
     * data, symmetric key
     */
    private HashMap secretObjPolicy = new HashMap();

    /*
     * A hashmap to store policy info for public objects: X509 cert, public key
     */
    private HashMap pubObjPolicy = new HashMap();

    /*
     * A hashmap to store policy info for template objects
     */
    private HashMap templatePolicy = new HashMap();

    /*
     * constant denotes only the creator can perform the operation
     */
    public static final int CREATORONLY = 0;

    /*
     * constant denotes everyone can perform the operation
     */
    public static final int EVERYONE = 1;

    /*
     * constant denotes unknown policy
     */
    public static final int UNKNOWN = -1;

    private static KMSDebug debug = APIUtil.getDebug();

    private static String className = KMIPPolicy.class.getName();

    private static KMIPPolicy defaultPolicy;

    /**
     * Returns the default policy; only a null policy file name is supported.
     * 
     * @param policyFileName
     *            must be null
     * @return the default KMIP policy
     * @throws KLMAuthorizationException
     *             if the default policy cannot be parsed
     */
    public static synchronized KMIPPolicy getInstance(String policyFileName) throws KLMAuthorizationException
    {
        // Only a null file name is accepted. Any other value throws IllegalArgumentException, not
        // KLMAuthorizationException.
        debug.entry("klmapi", className, "getInstance");
        if (policyFileName == null)
        {
            if (defaultPolicy == null)
            {
                // The static reference is set only after parsing returns. A parse failure throws,
                // leaves defaultPolicy null, and lets the next call try again.
                KMIPPolicy tmpPolicy = new KMIPPolicy();
                tmpPolicy.getDefaultPolicy();
                debug.exit("klmapi", className, "getInstance");
                // set the static reference
                defaultPolicy = tmpPolicy;
                return tmpPolicy;
            }
            else
                return defaultPolicy;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported operation");
        }
    }

    /**
     * This method finds out the policy for <code>opName</code> based on
     * <code>objectType</code>
     * 
     * @param opName
     *            the operation name
     * @param objectType
     *            the object type: Certificate, Key, Template
     * @return CREATORONLY, EVERYONE, or UNKNOWN
     */
    public int getPolicy(String opName, String objectType)
    {
        // The object type is matched case-insensitively, but opName is looked up exactly. Keys are
        // uppercased when parsed, so a mixed-case opName finds nothing and yields UNKNOWN. A null
        // objectType throws NullPointerException.
        String obPolicy = null;
        if (objectType.equalsIgnoreCase("Certificate"))
        {
            // first find out in policies about public objects
            obPolicy = (String) pubObjPolicy.get(opName);
            // A type-specific entry wins over the general "*" entry for the same operation.
            if (obPolicy == null)
                // then find out in general policies
                obPolicy = (String) generalPolicy.get(opName);
        }
        else if (objectType.equalsIgnoreCase("Key"))
        {
            // first find out in policies about secret objects
            obPolicy = (String) secretObjPolicy.get(opName);
            if (obPolicy == null)
                // then find out in general policies
                obPolicy = (String) generalPolicy.get(opName);
        }
        else if (objectType.equalsIgnoreCase("Template"))
        {
            // first find out in policies about template
            obPolicy = (String) templatePolicy.get(opName);
            if (obPolicy == null)
                // then find out in general policies
                obPolicy = (String) generalPolicy.get(opName);
        }

        // Only the exact values "=" and "*" are recognised. Any other stored value, an unmatched
        // type, or no entry at all gives UNKNOWN. For example, the line "Get,SECRETOBJECT,="
        // stores GET to "=", so getPolicy("GET", "Key") returns CREATORONLY.
        if (obPolicy != null)
        {
            if (obPolicy.equals("="))
                return CREATORONLY;
            else if (obPolicy.equals("*"))
                return EVERYONE;
        }
        return UNKNOWN;
    }

    /**
     * This method finds out the policy for <code>opName</code> on objects of
     * <code>type</code>
     * 
     * @param opName
     *            the operation name
     * @param type
     *            the object type: CERTIFICATE, PUBLIC_KEY, PRIVATE_KEY,
     *            OPAQUE_OBJECT, SECRET_DATA, SYMMETRIC_KEY, TEMPLATE
     * @return CREATORONLY, EVERYONE, or UNKNOWN
     */
    public int getPolicy(String opName, ObjectType type)
    {
        // Types other than the seven listed fall through every branch. They return UNKNOWN without
        // consulting the general policy.
        debug.entry("klmapi", className, "getPolicy(String, ObjectType)");
        String obPolicy = null;
        // A fresh ObjectType is built for each comparison, so a branch matches only if
        // ObjectType.equals compares the wrapped value.
        if (type.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)))
            || type.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY))))
        {
            // first find out in policies about public objects
            obPolicy = (String) pubObjPolicy.get(opName);
            if (obPolicy == null) // then find out in general policies
                obPolicy = (String) generalPolicy.get(opName);
            debug.trace("klmapi", className, "getPolicy(String, ObjectType)", "operation is "
                + opName + " object type is cert or pub key, opName is " + obPolicy);
        }
        else if (type.equals(new ObjectType(new ObjectType.ObjectTypeValue(
            ObjectType.ObjectTypes.PRIVATE_KEY)))
            || type.equals(new ObjectType(new ObjectType.ObjectTypeValue(
                ObjectType.ObjectTypes.OPAQUE_OBJECT)))
            || type.equals(new ObjectType(new ObjectType.ObjectTypeValue(
                ObjectType.ObjectTypes.SECRET_DATA)))
            || type.equals(new ObjectType(new ObjectType.ObjectTypeValue(
                ObjectType.ObjectTypes.SYMMETRIC_KEY))))
        {
            // first find out in policies about secret objects
            obPolicy = (String) secretObjPolicy.get(opName);
            if (obPolicy == null) // then find out in general policies
                obPolicy = (String) generalPolicy.get(opName);
            debug.trace("klmapi", className, "getPolicy(String, ObjectType)",
                "object type is private key, secret data, symmetric key, opName is " + obPolicy);
        }
        else if (type
            .equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE))))
        {
            // first find out in policies about template
            obPolicy = (String) templatePolicy.get(opName);
            if (obPolicy == null) // then find out in general policies
                obPolicy = (String) generalPolicy.get(opName);
            debug.trace("klmapi", className, "getPolicy(String, ObjectType)",
                "object type is template, opName is " + obPolicy);
        }

        if (obPolicy != null)
        {
            if (obPolicy.equals("="))
            {
                debug.exit("klmapi", className,
                    "getPolicy(String, ObjectType), return creatoronly");
                return CREATORONLY;
            }
            else if (obPolicy.equals("*"))
            {
                debug.exit("klmapi", className, "getPolicy(String, ObjectType), return everyone");
                return EVERYONE;
            }
        }
        debug.exit("klmapi", className, "getPolicy(String, ObjectType)");
        return UNKNOWN;
    }

    /**
     * Find out the default KMIP policy in the spi package.
     * 
     * @throws KLMAuthorizationException
     */
    private void getDefaultPolicy() throws KLMAuthorizationException
    {
        debug.entry("klmapi", className, "getDefaultPolicy");
        // Only the dots in the prefix become slashes, before ".policy" is appended. This gives
        // com/ibm/tklm/server/api/spi/impl/kmip-operation.policy.
        final String resName = "com.ibm.tklm.server.api.spi.impl.kmip-operation"
            .replace('.', '/') + ".policy";

        // The lookup runs privileged, so under a security manager it uses this class's permissions
        // rather than those of the caller.
        InputStream is = (InputStream) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                Class cl = KMIPPolicy.class;
                // A null loader means the bootstrap loader, so the system loader is used instead.
                ClassLoader cLoader = (cl == null) ? null : cl.getClassLoader();
                if (cLoader != null)
                {
                    debug
                        .trace("klmapi", className, "getDefaultPolicy",
                            "loadPermBundle loader is not null");
                    return cLoader.getResourceAsStream(resName);
                }
                else
                {
                    debug.trace("klmapi", className, "getDefaultPolicy",
                        "loadPermBundle loader is  null");
                    return ClassLoader.getSystemResourceAsStream(resName);
                }
            }
        });

        // A missing resource is not an error. All four maps stay empty, every lookup returns
        // UNKNOWN, and the empty instance is still cached.
        if (is != null)
        {
            debug.trace("klmapi", className, "getDefaultPolicy", "inputstream is not null");
            try
            {
                parsePolicy(is);
            }
            catch (IOException e)
            {
                debug.trace("klmapi", className, "getDefaultPolicy", e);
                throw new KLMAuthorizationException(
                    "Error occurred while parsing the default KMIP operation policy");
            }
            finally
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    debug.trace("klmapi", className, "getDefaultPolicy", e);
                }
            }

            debug.trace("klmapi", className, "getDefaultPolicy", "\n\nAfter parsing");
            debug.trace("klmapi", className, "getDefaultPolicy", "general policy"
                + this.generalPolicy);
            debug.trace("klmapi", className, "getDefaultPolicy", "public object policy "
                + this.pubObjPolicy);
            debug.trace("klmapi", className, "getDefaultPolicy", "secret object policy "
                + this.secretObjPolicy);
            debug.trace("klmapi", className, "getDefaultPolicy", "template object policy "
                + this.templatePolicy);
        }
        else
        {
            debug.trace("klmapi", className, "getDefaultPolicy", "inputstream is null");
        }
        debug.exit("klmapi", className, "getDefaultPolicy");
    }

    /**
     * parse the policy file
     * 
     * @param is
     * @throws IOException
     */
    private void parsePolicy(InputStream is) throws IOException
    {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        // Each line is "name,type,policy". Lines starting with // and blank lines are skipped
        // after trimming.
        for (String inputLine = br.readLine(); inputLine != null; inputLine = br.readLine())
        {
            {
                System.out.println(inputLine);
                inputLine = inputLine.trim();
                // lines with // are comments
                if (inputLine.startsWith("//"))
                    debug.trace("klmapi", className, "getDefaultPolicy", "This is a comment");
                // empty line
                else if (inputLine.length() == 0)
                    debug.trace("klmapi", className, "getDefaultPolicy", "This is empty line");
                else
                {
                    // The tokenizer drops empty fields, so "GET,,=" has only two tokens. Tokens
                    // are not trimmed, so spaces around commas stay in the name, type and policy.
                    StringTokenizer strTZer = new StringTokenizer(inputLine, ",");
                    String opName = null;
                    String opType = null; // * or SECRETOBJECT or PUBLICOBJECT or TEMPLATE
                    String policy = null;
                    // A line with fewer than three fields ends parsing, and all later lines are
                    // ignored. Fields after the third are ignored.
                    if (strTZer.hasMoreTokens())
                        opName = strTZer.nextToken();
                    else
                        break;
                    // to conrform with other places where operation name is
                    // uppercase
                    opName = opName.toUpperCase();
                    if (strTZer.hasMoreTokens())
                        opType = strTZer.nextToken();
                    else
                        break;
                    if (strTZer.hasMoreTokens())
                        policy = strTZer.nextToken();
                    else
                        break;
                    // The general type must be exactly "*", while the other types match
                    // case-insensitively. An unrecognised type is dropped, and a repeated name and
                    // type overwrites the earlier line.
                    if (opType.equals("*"))
                        generalPolicy.put(opName, policy);
                    else if (opType.equalsIgnoreCase("SECRETOBJECT"))
                        secretObjPolicy.put(opName, policy);
                    else if (opType.equalsIgnoreCase("PUBLICOBJECT"))
                        pubObjPolicy.put(opName, policy);
                    else if (opType.equalsIgnoreCase("TEMPLATE"))
                        templatePolicy.put(opName, policy);
                }
            }
        }// for
    }
}
