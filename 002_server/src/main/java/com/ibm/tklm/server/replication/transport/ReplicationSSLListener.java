/*
 * Sets up and runs the TLS server socket that accepts replication connections. init must run
 * first: it picks the listen port from the replication config, loads key and trust managers
 * through ReplicationKeystore using the password of the configured keystore, and builds the
 * SSLContext. run then binds the socket, applies protocol, cipher-suite and client-auth settings,
 * and serves one accepted connection at a time through ReplicationSSLTransport. The status field
 * and the server socket are shared between the run thread and callers of shutdown, which closes
 * the socket to break a blocked accept. Threads waiting on the ReplicationStatus object are woken
 * when the listener gives up or rebinds, and getInstance creates one shared instance by
 * reflection.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Runtime_Event;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl;
import com.ibm.tklm.server.replication.ReplicationStatus;

import java.io.IOException;
import java.net.SocketException;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Runnable so that run can be given its own thread; run returns at once unless init has built the
 * SSL context.
 */
public class ReplicationSSLListener
    implements Runnable
{

    /**
     * Configuration keys; init and configServerSocket look up the same strings written as
     * literals, through initProp, which also tries each key with its first dotted segment removed.
     */
    public static final String ATTR_TIMEOUT = "TransportListener.ssl.timeout";
    public static final String ATTR_PROTOCOLS = "TransportListener.ssl.protocols";
    public static final String ATTR_CIPHERSUITES = "TransportListener.ssl.ciphersuites";
    public static final String ATTR_CLIENTAUTHN = "TransportListener.ssl.clientauthentication";
    public static final String ATTR_MSTRPORT = "replication.MasterListenPort";
    public static final String ATTR_CLONPORT = "restore.ListenPort";
    private static final String CONFIG_KS_NAME = "config.keystore.name";
    private static final String REPSSLLISTENER_CLASS = "com.ibm.tklm.server.replication.transport.ReplicationSSLListener";
    private ReplicationStatus replicationStatus;
    /**
     * Lazily created shared instance returned by getInstance; it may be of a subclass named on the
     * first call.
     */
    private static ReplicationSSLListener RSLInstance = null;
    protected Config config;
    protected ReplicationConfig rconfig;
    protected KMSDebug debug;
    protected int port;
    /**
     * Built by init and set back to null when its initialization fails, which makes run return
     * without listening.
     */
    protected SSLContext context;
    /**
     * Volatile because run replaces it while shutdown, on another thread, closes it and clears it.
     */
    protected volatile SSLServerSocket ssl_server_sock;
    protected Audit audit;
    /**
     * 0 until the first bind, 1 while a bound socket is in place, -1 once shutdown has run or an
     * accept error was fatal; run reads -1 after a failed accept to tell a deliberate close from a
     * network fault.
     */
    protected volatile int status;
    /**
     * Message bundle for the port and SSL errors thrown by init.
     */
    protected PropertyResource pr;
    /**
     * Second bundle, used for the keystore error in init and for the audit text on a fatal accept
     * failure.
     */
    protected PropertyResource tpr;

    /**
     * Only acquires the debug, audit and message helpers; all listening state is set by init, so a
     * new instance must be initialized before run is started.
     */
    public ReplicationSSLListener()
    {
        replicationStatus = null;
        debug = KMSDebug.getDebug();
        audit = Audit.getInstance();
        pr = new PropertyResource("com.ibm.tklm.common.nls.");
        tpr = new PropertyResource("com.ibm.tklm.messages.");
    }

    /**
     * A port value still null after the lookups gives ReplicationTransportUndefinedException, a
     * non-positive value gives KLMException, and keystore or SSL setup failures are rethrown as
     * KLMException, mostly with the cause attached.
     */
    public void init(Config config, ReplicationConfig rconfig, boolean isCloning)
        throws ReplicationTransportUndefinedException, KLMException
    {
        debug.entry("transport", "ReplicationSSLListener", "init()");
        this.config = config;
        this.rconfig = rconfig;
        // Kept in a field so run can notify threads waiting on this object.
        replicationStatus = ReplicationStatus.getInstance();
        Class keystoreLoaderClass = null;
        try
        {
            // The key server's KeyStoreLoader gives no key managers (its strings are hidden); ReplicationKeystore reads the same keystore.
            keystoreLoaderClass = Class.forName("com.ibm.tklm.server.replication.transport.ReplicationKeystore");
        }
        catch(ClassNotFoundException e)
        {
            debug.trace("transport", "ReplicationSSLListener", "init()", "Could not find class KeyStoreLoader", e);
        }
        KeyStoreLoaderInterface keyStoreLoader = null;
        try
        {
            keyStoreLoader = (KeyStoreLoaderInterface)keystoreLoaderClass.newInstance();
        }
        catch(IllegalAccessException e)
        {
            debug.trace("transport", "ReplicationSSLListener", "init()", "IllegalAccessException when getting instance of keystore", e);
        }
        catch(InstantiationException e)
        {
            debug.trace("transport", "ReplicationSSLListener", "init()", "InstatiationException when getting instance of keystore", e);
        }
        Object tcpValueO = null;
        // Example: with no replication.MasterListenPort entry, initProp retries MasterListenPort
        // before returning null.
        tcpValueO = initProp(rconfig, "replication.MasterListenPort");
        String tcpValue = (String)tcpValueO;
        if(tcpValue == null || tcpValue.equalsIgnoreCase(""))
            debug.trace("transport", "ReplicationSSLListener", "init", "replicationMasterListenerPort is not specified, or not found");
        // When not cloning, tcpValue is overwritten by the restore.ListenPort lookup, so that key
        // alone decides the port, and its absence leads to the exception at the end of init.
        if(!isCloning)
        {
            tcpValueO = initProp(rconfig, "restore.ListenPort");
            tcpValue = (String)tcpValueO;
        }
        if(tcpValue != null)
        {
            // An empty string is only traced here; the parse below then throws
            // NumberFormatException for it.
            if(tcpValue.equalsIgnoreCase(""))
                debug.trace("transport", "ReplicationSSLListener", "init", "SSL port is not specified, or not found");
            try
            {
                // Example: "0" or "-5" parse but fail the positive check and throw KLMException,
                // which the NumberFormatException handler below does not catch.
                port = (new Integer(tcpValue)).intValue();
                if(port <= 0)
                    throw new KLMException(pr.getString("invaltcp"));
            }
            catch(NumberFormatException e)
            {
                debug.trace("transport", "ReplicationSSLListener", "init", e);
                // The parse message decides the exception type: with a message the caller gets
                // KLMException carrying it, without one a ReplicationTransportUndefinedException.
                String excMsg = e.getMessage();
                if(excMsg != null)
                {
                    debug.exit("transport", "ReplicationSSLListener", "init()");
                    throw new KLMException(pr.getString("invalssl") + " " + excMsg);
                } else
                {
                    debug.exit("transport", "ReplicationSSLListener", "init()");
                    throw new ReplicationTransportUndefinedException(pr.getString("invalssl"));
                }
            }
            int retries = 0;
            // The same protocol string names the SSLContext algorithm below; TLS is used when
            // neither the full key nor ssl.protocols is configured.
            String protocols = (String)initProp(config, "TransportListener.ssl.protocols");
            if(protocols == null)
                protocols = "TLS";
            TrustManager trustMgrs[] = null;
            KeyManager keyManagers[] = null;
            KeyStoreServiceImpl ksi = new KeyStoreServiceImpl();
            KLMKeyStore configKeyStore = null;
            try
            {
                // Only the password of the keystore named by config.keystore.name is taken from
                // it; the key material itself is loaded from the TapeKS store below.
                String configKeyStoreName = (String)config.get("config.keystore.name");
                if(configKeyStoreName != null)
                {
                    configKeyStore = ksi.getKeyStoreByName(configKeyStoreName);
                    if(configKeyStore == null || configKeyStore.getKeyStorePwd() == null)
                    {
                        debug.trace("admin", "EKMServer", "init", "ERROR: config KS password null");
                        debug.exit("transport", "ReplicationSSLListener", "init()");
                        // This throw is caught by the handler just below and replaced with the tpr
                        // message of the same key.
                        throw new KLMException(pr.getString("TKLMSSLServer.0"));
                    }
                }
            }
            catch(Exception e)
            {
                debug.trace("admin", "ReplicationSSLListener", "init", e);
                debug.exit("transport", "ReplicationSSLListener", "init()");
                throw new KLMException(tpr.getString("TKLMSSLServer.0"));
            }
            try
            {
                debug.trace("transport", "ReplicationSSLListener", "init", "Loading key managers");
                // Both loads name TapeKS; a null result is only traced, and the arrays are passed
                // on to context.init as they are.
                keyManagers = keyStoreLoader.loadKeyManagers("TapeKS", configKeyStore.getKeyStorePwd());
                if(keyManagers != null)
                    debug.trace("transport", "ReplicationSSLListener", "init", "found key managers");
                else
                    debug.trace("transport", "ReplicationSSLListener", "init", "ERROR key managers cann not be loaded");
                debug.trace("transport", "ReplicationSSLListener", "init", "Loading trust managers");
                trustMgrs = keyStoreLoader.loadTrustManagers("TapeKS");
                if(trustMgrs != null)
                    debug.trace("transport", "ReplicationSSLListener", "init", "found trust managers");
                else
                    debug.trace("transport", "ReplicationSSLListener", "init", "trust managers cannot be loaded");
            }
            catch(KLMException e)
            {
                debug.exit("transport", "ReplicationSSLListener", "init()");
                // A KLMException from the loader is replaced by a fixed message without its cause,
                // whereas other exceptions are kept as the cause.
                throw new KLMException("TrustMgrs/KeyManagers not initialized");
            }
            catch(Exception e)
            {
                e.printStackTrace();
                debug.exit("transport", "ReplicationSSLListener", "init()");
                throw (KLMException)(new KLMException("TrustMgrs/KeyManagers not initialized")).initCause(e);
            }
            try
            {
                // The provider is fixed to IBMJSSE2; an unknown protocol or provider lands in the
                // handler, which clears context and rethrows with the localized message when there
                // is one.
                context = SSLContext.getInstance(protocols, "IBMJSSE2");
                context.init(keyManagers, trustMgrs, null);
            }
            catch(Exception e)
            {
                // Cleared so a later run call sees no context and returns without listening.
                context = null;
                String excMsg = e.getLocalizedMessage();
                if(excMsg == null)
                {
                    debug.exit("transport", "ReplicationSSLListener", "init()");
                    throw (KLMException)(new KLMException()).initCause(e);
                } else
                {
                    debug.exit("transport", "ReplicationSSLListener", "init()");
                    throw (KLMException)(new KLMException(excMsg)).initCause(e);
                }
            }
            debug.exit("transport", "ReplicationSSLListener", "init()");
        } else
        {
            // Reached when the chosen port key has no value under either form of its name.
            debug.trace("transport", "ReplicationSSLListener", "init", "SSL port is not specified, or not found");
            debug.exit("transport", "ReplicationSSLListener", "init()");
            throw new ReplicationTransportUndefinedException(pr.getString("specssl"));
        }
    }

    /**
     * Looks up key and, when absent, the part after the first dot. Example:
     * replication.MasterListenPort falls back to MasterListenPort; a key with no dot gives indexOf
     * -1, so substring(0) reads the same key again. Only the fallback result is traced.
     */
    protected Object initProp(ReplicationConfig rconfig, String key)
        throws KLMException
    {
        debug.entry("transport", "ReplicationSSLListener", "initProp()");
        Object obj = rconfig.get(key);
        if(obj == null)
        {
            obj = rconfig.get(key.substring(key.indexOf(".") + 1));
            if(obj == null)
                debug.trace("transport", getClass().getName(), "initProp", key + " value can not be found in config");
            else
                debug.trace("transport", getClass().getName(), "initProp", key + "=" + obj);
        }
        debug.exit("transport", "ReplicationSSLListener", "initProp()");
        return obj;
    }

    /**
     * Same two-step lookup as the ReplicationConfig overload, against the general Config.
     */
    protected Object initProp(Config config, String key)
        throws KLMException
    {
        debug.entry("transport", "ReplicationSSLListener", "initProp()");
        Object obj = config.get(key);
        if(obj == null)
        {
            obj = config.get(key.substring(key.indexOf(".") + 1));
            if(obj == null)
                debug.trace("transport", getClass().getName(), "initProp", key + " value can not be found in config");
            else
                debug.trace("transport", getClass().getName(), "initProp", key + "=" + obj);
        }
        debug.exit("transport", "ReplicationSSLListener", "initProp()");
        return obj;
    }

    /**
     * Zero until init parses a port or setPort assigns one.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Loops forever: bind when needed, accept one client, hand it to ReplicationSSLTransport, then
     * poll once a second until other code clears the ReplicationStatus listener-running flag,
     * close the transport and accept again. It leaves only when no context exists, the status
     * object cannot be had, a first bind fails, shutdown is detected, or an accept error is
     * neither a SocketException nor a z/OS network-recycled exception.
     */
    public void run()
    {
        debug.entry("transport", "ReplicationSSLListener", "run()");
        if(context == null)
        {
            debug.exit("transport", "ReplicationSSLListener", "run()");
            return;
        }
        ReplicationSSLTransport transport = null;
        ReplicationStatus repStatus = null;
        try
        {
            repStatus = ReplicationStatus.getInstance();
        }
        catch(KLMException e)
        {
            debug.trace("transport", "ReplicationSSLListener", "run", "Error getting instance of ReplicationStatus", e);
            debug.exit("transport", "ReplicationSSLListener", "run()");
            return;
        }
        while(true) 
        {
            // The factory is used only when no socket exists or the current one is unbound, so a
            // bound socket is reused for each later accept.
            SSLServerSocketFactory ssf = context.getServerSocketFactory();
            try
            {
                if(ssl_server_sock == null)
                {
                    ssl_server_sock = (SSLServerSocket)ssf.createServerSocket(port);
                    configServerSocket(ssl_server_sock);
                    // Marks the listener as bound for getStatus callers.
                    status = 1;
                } else
                if(!ssl_server_sock.isBound())
                {
                    ssl_server_sock = (SSLServerSocket)ssf.createServerSocket(port);
                    configServerSocket(ssl_server_sock);
                    status = 1;
                }
            }
            catch(Exception e)
            {
                debug.trace("transport", "SSLListener", "run", e);
                // A failed bind sets status to -1 through shutdown, and notifyAll wakes any thread
                // waiting on replicationStatus before run returns.
                shutdown();
                synchronized(replicationStatus)
                {
                    replicationStatus.notifyAll();
                }
                debug.exit("transport", "ReplicationSSLListener", "run()");
                return;
            }
            SSLSocket client_sock = null;
            try
            {
                debug.trace("transport", "ReplicationSSLListener", "run", "listening on port " + port);
                // Blocks until a client connects; shutdown closing the socket makes this throw,
                // and the handler then sees status -1 and returns.
                client_sock = (SSLSocket)ssl_server_sock.accept();
                debug.trace("transport", "ReplicationSSLListener", "run", "connection accepted on port " + port);
                transport = new ReplicationSSLTransport(client_sock);
                transport.init(rconfig, config);
                // Set before start so the poll below holds this connection until some other code
                // clears the flag.
                repStatus.setListenerRunning(true);
                debug.trace("transport", "ReplicationSSLListener", "run", " start receive on port " + port);
                transport.start();
                debug.trace("transport", "ReplicationSSLListener", "run", " after receive on port " + port);
                // The next accept happens only after this flag drops and the transport is closed,
                // so clients are served one at a time.
                while(repStatus.getListenerRunning()) 
                    Thread.sleep(1000L);
                transport.close();
                transport = null;
            }
            catch(Exception e)
            {
                debug.trace("transport", "ReplicationSSLListener", "run", e);
                // Cleanup of the current connection is best effort; close failures are ignored.
                if(transport != null)
                {
                    try
                    {
                        transport.close();
                    }
                    catch(Exception ee) { }
                    transport = null;
                }
                if(client_sock != null)
                {
                    try
                    {
                        client_sock.close();
                    }
                    catch(IOException ee) { }
                }
                // status -1 here means shutdown closed the socket during accept, so run ends
                // without treating it as a failure.
                if(status == -1)
                {
                    debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
                    debug.exit("transport", "ReplicationSSLListener", "run()");
                    return;
                }
                boolean retry = false;
                // SocketException and, on z/OS, the recycled-network exception lead to rebinding;
                // every other exception ends the listener.
                if(e instanceof SocketException)
                {
                    retry = true;
                } else
                if(e instanceof IOException && checkNetworkRecycledException(e))
                {
                    debug.trace("transport", "ReplicationSSLListener", "run", "com.ibm.net.NetworkRecycledException received");
                    retry = true;
                } else
                {
                    // Marks the listener down, closes the socket, wakes waiters, writes an audit
                    // failure event, and ends the thread with a RuntimeException wrapping the
                    // cause.
                    status = -1;
                    shutdown();
                    synchronized(replicationStatus)
                    {
                        replicationStatus.notifyAll();
                    }
                    writeAuditFailEvent(e, tpr.getString("CTGKS0011E"));
                    debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
                    debug.exit("transport", "ReplicationSSLListener", "run()");
                    throw (RuntimeException)(new RuntimeException()).initCause(e);
                }
                // re-create the server socket until it binds or the listener is shut down
                while(retry) 
                {
                    try
                    {
                        // Waits a second between bind attempts; an interrupt is ignored and the
                        // attempt goes ahead.
                        Thread.sleep(1000L);
                    }
                    catch(Exception ee) { }
                    // Holds the replicationStatus monitor and then this listener's monitor, the
                    // one shutdown synchronizes on, so shutdown cannot run between the status
                    // check and the new bind.
                    synchronized(replicationStatus)
                    {
                        SSLServerSocketFactory ssf1 = context.getServerSocketFactory();
                        try
                        {
                            synchronized(this)
                            {
                                if(status == -1)
                                {
                                    debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
                                    debug.exit("transport", "ReplicationSSLListener", "run()");
                                    return;
                                }
                                if(ssl_server_sock != null)
                                {
                                    try
                                    {
                                        // The old socket is closed first so the port can be bound
                                        // again.
                                        ssl_server_sock.close();
                                    }
                                    catch(IOException ee) { }
                                }
                                ssl_server_sock = (SSLServerSocket)ssf1.createServerSocket(port);
                                // Cleared as soon as the bind succeeds, so a failure in
                                // configServerSocket goes to the handler, whose continue then ends
                                // the loop, and the outer loop accepts on the new socket with
                                // status unchanged.
                                retry = false;
                                configServerSocket(ssl_server_sock);
                                status = 1;
                            }
                        }
                        catch(Exception ee)
                        {
                            if(status == -1)
                            {
                                debug.trace("transport", "ReplicationSSLListener", "run", "SSL server socket is closed");
                                debug.exit("transport", "ReplicationSSLListener", "run()");
                                return;
                            }
                            // While retry is still true this skips the notifyAll and tries again
                            // after the next one-second sleep.
                            continue;
                        }
                        // Wakes threads waiting on replicationStatus once the socket is rebound;
                        // the monitor needed for notifyAll is held here.
                        replicationStatus.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Applies settings read from Config to a newly created socket; run calls it after each bind.
     */
    private void configServerSocket(SSLServerSocket ssl_server_sock)
        throws IOException, KLMException
    {
        debug.entry("transport", "ReplicationSSLListener", "configServerSocket()");
        Object obj = null;
        String string = null;
        obj = initProp(config, "TransportListener.ssl.protocols");
        String protocol;
        if(obj != null)
            protocol = (String)obj;
        else
            protocol = "TLS";
        // Exactly one protocol is enabled, the same lookup that chose the SSLContext algorithm in
        // init.
        ssl_server_sock.setEnabledProtocols(new String[] {
            protocol
        });
        obj = null;
        obj = initProp(config, "TransportListener.ssl.ciphersuites");
        // An absent value or JSSE_ALL, compared without case, keeps the socket's default suites.
        if(obj != null && !((String)obj).equalsIgnoreCase("JSSE_ALL"))
        {
            String delimiter = ",";
            // Semicolon is the delimiter only when it appears after the first character; example:
            // "A;B,C" splits into "A" and "B,C", while "A,B" splits into "A" and "B".
            if(((String)obj).indexOf(";") > 0)
                delimiter = ";";
            StringTokenizer st = new StringTokenizer((String)obj, delimiter);
            String suites[] = new String[st.countTokens()];
            int i = 0;
            // countTokens sized the array, so the loop fills each slot once.
            for(; st.hasMoreTokens(); suites[i++] = st.nextToken());
            ssl_server_sock.setEnabledCipherSuites(suites);
        }
        // For SSL_TLSv2 the six ECDSA suites are appended after whatever is enabled now, including
        // suites set just above; example: 10 enabled suites give a 16-entry array. Duplicates are
        // not removed.
        if(protocol.equals("SSL_TLSv2"))
        {
            String ecdhe_ecdsa_cipher_suites[] = {
                "SSL_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "SSL_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "SSL_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "SSL_ECDH_ECDSA_WITH_AES_128_CBC_SHA"
            };
            String ossl_cipher_suites[] = ssl_server_sock.getEnabledCipherSuites();
            String merged_cipher_suites[] = new String[ecdhe_ecdsa_cipher_suites.length + ossl_cipher_suites.length];
            int j;
            for(j = 0; j < ossl_cipher_suites.length; j++)
                merged_cipher_suites[j] = ossl_cipher_suites[j];

            for(j = 0; j < ecdhe_ecdsa_cipher_suites.length; j++)
                merged_cipher_suites[j + ossl_cipher_suites.length] = ecdhe_ecdsa_cipher_suites[j];

            ssl_server_sock.setEnabledCipherSuites(merged_cipher_suites);
        }
        obj = null;
        obj = initProp(config, "TransportListener.ssl.clientauthentication");
        if(obj != null)
            try
            {
                // 1 requests a client certificate, 2 requires one; any other number leaves the
                // socket's default, and a non-numeric value is only traced.
                switch((new Integer((String)obj)).intValue())
                {
                case 1:
                    ssl_server_sock.setWantClientAuth(true);
                    break;

                case 2:
                    ssl_server_sock.setNeedClientAuth(true);
                    break;
                }
            }
            catch(NumberFormatException e)
            {
                debug.trace("transport", "ReplicationSSLListener", "configServerSocket", e);
            }
        debug.exit("transport", "ReplicationSSLListener", "configServerSocket()");
    }

    /**
     * True only when os.name is exactly z/OS and e is an instance of
     * com.ibm.net.NetworkRecycledException. The non-short-circuit & loads the class even off z/OS;
     * a missing class or a null os.name throws inside the try and yields false.
     */
    private boolean checkNetworkRecycledException(Exception e)
    {
        boolean ret;
        try
        {
            String osName = System.getProperty("os.name");
            ret = osName.equals("z/OS") & Class.forName("com.ibm.net.NetworkRecycledException").isInstance(e);
            if(!ret)
                ret = false;
            else
                ret = true;
            return ret;
        }
        catch(Exception ee)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * Builds the audit text as message, then ":" and the exception message when present, a line
     * separator, and one stack frame per line; example: message M and exception text T give "M:T"
     * followed by the frames. The event is recorded only when runtime failure auditing is on, and
     * a KLMException from the audit calls is dropped.
     */
    void writeAuditFailEvent(Exception e, String message)
    {
        try
        {
            String failMsg = null;
            StackTraceElement ste[] = e.getStackTrace();
            if(ste != null)
            {
                for(int i = 0; i < ste.length; i++)
                    if(failMsg == null)
                        failMsg = ste[i].toString() + "\n";
                    else
                        failMsg = failMsg + ste[i].toString() + "\n";

            }
            if(failMsg == null)
                failMsg = "";
            if(e.getMessage() != null)
                message = message + ":" + e.getMessage();
            if(message != null)
                failMsg = message + TKLMUtil.LINE_SEP + failMsg;
            if(audit.isOn("runtime", "failure"))
            {
                Runtime_Event event = new Runtime_Event(this, "stop", failMsg, false);
                audit.record(event);
            }
        }
        catch(KLMException ee) { }
    }

    /**
     * Synchronized on this listener, as is the rebind block in run, so it runs either before a
     * rebind, which then returns, or after it and closes the new socket. Setting status to -1
     * first lets run treat the accept failure caused by the close as a shutdown. It does not touch
     * the ReplicationStatus listener-running flag that run polls.
     */
    public synchronized void shutdown()
    {
        debug.entry("transport", "ReplicationSSLListener", "shutdown");
        status = -1;
        if(ssl_server_sock != null)
        {
            try
            {
                // The one-millisecond timeout is set just before close; the close is what makes a
                // blocked accept throw.
                ssl_server_sock.setSoTimeout(1);
                ssl_server_sock.close();
            }
            catch(IOException e)
            {
                debug.trace("transport", "ReplicationSSLListener", "shutdown", e);
            }
            // With the field null, a run thread that is not blocked in accept binds a new socket
            // on its next pass and sets status back to 1.
            ssl_server_sock = null;
        }
        debug.exit("transport", "ReplicationSSLListener", "shutdown");
    }

    /**
     * The new port takes effect the next time run creates a server socket; a socket already bound
     * stays on the old port.
     */
    public void setPort(int port)
    {
        debug.entry("transport", "ReplicationSSLListener", "setPort");
        this.port = port;
        debug.exit("transport", "ReplicationSSLListener", "setPort");
    }

    /**
     * Reads from the general Config set by init, not the replication config; a KLMException yields
     * null.
     */
    public Object getAttribute(String key)
    {
        debug.entry("transport", "ReplicationSSLListener", "getAttribute");
        try
        {
            debug.exit("transport", "ReplicationSSLListener", "getAttribute");
            return config.get(key);
        }
        catch(KLMException e)
        {
            debug.trace("transport", "ReplicationSSLListener", "getAttribute", e);
        }
        return null;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * The first successful call creates the instance from classname by reflection; later calls
     * return that instance and ignore classname. Reflection failures are wrapped in KLMException
     * and leave the field null, so the next call tries again.
     */
    public static ReplicationSSLListener getInstance(String classname)
        throws KLMException
    {
        if(RSLInstance == null)
            try
            {
                RSLInstance = (ReplicationSSLListener)Class.forName(classname).newInstance();
            }
            catch(ClassNotFoundException e)
            {
                throw new KLMException(e);
            }
            catch(InstantiationException e)
            {
                throw new KLMException(e);
            }
            catch(IllegalAccessException e)
            {
                throw new KLMException(e);
            }
        return RSLInstance;
    }

    /**
     * Passes this class's own name, so it yields a plain ReplicationSSLListener unless an earlier
     * call chose a subclass.
     */
    public static ReplicationSSLListener getInstance()
        throws KLMException
    {
        return getInstance("com.ibm.tklm.server.replication.transport.ReplicationSSLListener");
    }

}
