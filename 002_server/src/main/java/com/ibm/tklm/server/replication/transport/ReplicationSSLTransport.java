/*
 * Carries one replication exchange over an accepted SSL socket on its own thread, in the clone
 * role or the master role as reported by ReplicationConfigValidator. A caller builds it with the
 * socket, calls init to supply both configs and the ReplicationStatus and ReplicationScheduler
 * singletons, then starts the thread. run calls open to set timeouts and handshake, then receive
 * to read one framed message from the buffered input stream. On a clone the received backup is
 * written to a restore jar and a restore is scheduled, with ReplicationStatus holding the shared
 * flags, identifier, password and file name. On a master, run waits for the clone's reply, audits
 * the outcome, records the last successful replication in the replication config and may release
 * keys.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.ReplicationProtocol;
import com.ibm.tklm.server.replication.ReplicationStatus;
import com.ibm.tklm.server.replication.scheduler.ReplicationScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Each instance owns a single socket and its pair of buffered streams, so one instance serves one
 * connection; it is also a Thread so the exchange runs off the accepting thread.
 */
public class ReplicationSSLTransport extends Thread {

	private static String className = "ReplicationSSLTransport";
	/**
	 * Static, so every transport shares one collector; run reports each outcome to both the
	 * general and the replication audit trails through it.
	 */
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
	private boolean getFirstMsg;
	/**
	 * Set only by close; it does not track whether the socket itself was closed elsewhere.
	 */
	private boolean isClosed;
	/**
	 * Created in open only after a successful handshake; if open swallows a reset, timeout or
	 * broken-pipe error this stays null and receive then returns null. Also used as the read lock.
	 */
	private BufferedInputStream bis;
	/**
	 * Created alongside bis in open and used as the lock in send, so writes from different threads
	 * cannot interleave.
	 */
	private BufferedOutputStream bos;
	private Config config;
	private ReplicationConfig rconfig;
	private ReplicationProtocol rp;
	/**
	 * Static and created lazily in run the first time keys must be released; if getInstance fails
	 * it stays null and the next release attempt tries again.
	 */
	protected static KeyCertManagement client = null;
	private KMSDebug debug = KMSDebug.getDebug();
	private SSLSocket sslSock;
	private ReplicationTransportMessage firstMsg;
	private ReplicationSSLTransport transport;
	/**
	 * Both rstat and rs are filled by init; run and receive depend on them, so init must be called
	 * before the thread starts.
	 */
	private ReplicationStatus rstat = null;
	private ReplicationScheduler rs = null;
	/**
	 * Resolves the audit message IDs used in run into formatted text.
	 */
	private PropertyResource resource = new PropertyResource(
			"com.ibm.tklm.messages.");

	/**
	 * Only an SSLSocket is kept; any other object leaves sslSock null, and every socket method of
	 * this class dereferences it.
	 */
	public ReplicationSSLTransport(Object sock) {
		debug.entry("transport", className, "ReplicationSSLTransport()");
		rp = new ReplicationProtocol();
		if (sock instanceof SSLSocket) {
			this.sslSock = (SSLSocket) sock;
		}
		debug.exit("transport", className, "ReplicationSSLTransport()");
	}
	

	/**
	 * Must run after init, because the timeout is read from the config stored there. Sets read
	 * timeout and linger, performs the TLS handshake and wraps the socket streams; certain
	 * connection-ended errors are logged and leave the streams unset instead of throwing.
	 */
	public void open() throws KLMException {
		debug.entry("transport", className, "open()");
		int to;
		Object value = null;

		// Get timeout from config
		value = initProp(config, "TransportListener.ssl.timeout");

		debug.trace("transport", className, "open()",
				"Returned value being picked up as: " + value);

		if (value != null) {
			try {
				debug.trace("transport", className, "open()",
						"Timeout is not null");
				// The configured value is read as a trimmed string of whole minutes; anything that
				// does not parse falls to the NumberFormatException branch.
				Integer timeout = new Integer(((String) value).trim());
				// Only 0 to 4 minutes are accepted; for example "7" or "-1" falls back to the
				// default.
				if ((timeout < 0) || (timeout > 4)) {
					debug.trace(
							"transport",
							className,
							"open",
							"Time out value less than zero or greater that 4, default time used.");
					// 240000 ms is 4 minutes, the same as the largest accepted setting.
					to = 240000;
				} else {
					// Timeout is given in minutes
					debug.trace("transport", className, "open()",
							"Timeout is null, defaulting");
					// Minutes to milliseconds: "3" gives 3 * 60 * 1000 = 180000. A value of "0"
					// gives 0, which Socket.setSoTimeout treats as no timeout, so reads can block
					// forever.
					to = timeout * 60 * 1000;
				}
			} catch (NumberFormatException ex) {
				debug.trace("transport", className, "open", ex);
				debug.trace("transport", className, "open",
						"Invalid value for timeout, using default");
				to = 240000;
			}
		} else {
			// No value specified for time out Using default
			debug.trace("transport", className, "open",
					"No value specified for timeout, using default");
			to = 240000;
		}

		try {

			// Set timeout for socket
			debug.trace("transport", className, "open()",
					"Set timeout for socket");
			sslSock.setSoTimeout(to);
			// Linger on with a zero timeout makes close discard unsent data and reset the
			// connection instead of a graceful shutdown.
			sslSock.setSoLinger(true, 0);

		} catch (SocketException e) {
			// Failures to set socket options are only logged; open continues to the handshake with
			// whatever settings took effect.
			debug.trace("transport", className, "open", e);
		} catch (IOException e) {
			debug.trace("transport", className, "open", e);
		}

		try {
			debug.trace("transport", className, "open()", "Socket handshake");
			// The handshake is forced here so TLS failures surface in open rather than on the
			// first read or write.
			sslSock.startHandshake();
			bis = new BufferedInputStream(sslSock.getInputStream());
			bos = new BufferedOutputStream(sslSock.getOutputStream());
		} catch (IOException e) {
			// The error is classified by substrings of its message: "reset", "timeout" and
			// "Broken" are treated as the peer ending the connection and are only logged, leaving
			// bis and bos null.
			if (e.getMessage().indexOf("reset") != -1) {
				debug.trace(
						"transport",
						className,
						"open",
						"Connection reset as it was closed by replication master TKLM server.");
			} else if (e.getMessage().indexOf("timeout") != -1) {
				debug.trace("transport", className, "open",
						"Existing connection with replication master TKLM server timed out.");
			} else if (e.getMessage().indexOf("Broken") != -1) {
				debug.trace(
						"transport",
						className,
						"open",
						"Connection broken pipe as it was closed by replication master TKLM server.");
			} else {
				debug.trace("transport", className, "open", e);
				debug.exit("transport", className, "open()");
				// Any other handshake or stream error is rethrown as a KLMException carrying the
				// original as its cause.
				throw (KLMException) new KLMException().initCause(e);
			}
		}
		debug.exit("transport", className, "open()");
	}

	/**
	 * Looks up key in config, falling back to the key without its first dot-separated segment when
	 * the first lookup fails or yields null; returns null when neither is present.
	 */
	private Object initProp(Config config, String key) throws KLMException {
		debug.entry("transport", className, "initProp()");

		debug.trace("transport", className, "initProp()", "Get key");

		debug.trace("transport", className, "initProp()",
				"Value (before) of key is: " + key);
		Object value = null;
		try {
			// A KLMException on the first lookup is logged and treated like a missing value so the
			// fallback still runs.
			value = config.get(key);
		} catch (KLMException ex) {
			debug.trace("transport", className, "initProp()",
					"exception reading from config", ex);
		}
		debug.trace("transport", className, "initProp()",
				"Value (after) of key is: " + key);
		debug.trace("transport", className, "initProp()",
				"Value of value is: " + value);

		if (value == null) {
			// Example: "TransportListener.ssl.timeout" becomes "ssl.timeout". A key with no dot
			// maps to itself, because indexOf returns -1 and substring(0) is the whole key.
			String temp = key.substring(key.indexOf(".") + 1);
			// Unlike the first lookup, this one is not wrapped, so a KLMException here propagates
			// out of initProp and open.
			value = config.get(temp);
			if (value == null) {
				debug.trace("transport", getClass().getName(), "initProp", key
						+ " value can not be found in config");
			} else {

				debug.trace("transport", getClass().getName(), "initProp", key
						+ "=" + value);
			}
		}

		debug.trace("transport", className, "initProp()",
				"Returning value = " + value);
		debug.exit("transport", className, "initProp()");
		return value;
	}

	/**
	 * Stores both configs and fetches the status and scheduler singletons. If the status lookup
	 * fails it returns before fetching the scheduler, so rs stays null as well.
	 */
	public void init(ReplicationConfig rconfig, Config config) {
		debug.entry("transport", className, "init()");

		this.config = config;
		this.rconfig = rconfig;

		// Get instance
		try {
			rstat = ReplicationStatus.getInstance();
		} catch (KLMException ex) {
			debug.trace("transport", className, "init()",
					"Error getting instance of ReplicationStatus", ex);
			debug.exit("transport", className, "init()");
			return;
		}

		// Get instance of ReplicationScheduler
		try {
			rs = ReplicationScheduler.getInstance();
		} catch (KLMException ex) {
			debug.trace("transport", className, "init()",
					"Error getting instance of ReplicationScheduler", ex);
			debug.exit("transport", className, "init()");
			return;
		}

		debug.exit("transport", className, "init()");
	}

	@Override
	public void run() {
		debug.entry("transport", getClass().getName(), "run");

		ReplicationMessageHeader msgHeader;
		ReplicationTransportMessage msg = null;

		// Clone method for receiving backup and restoring on clone.
		if (ReplicationConfigValidator.isClone()) {
			try {

				open();

				debug.trace("transport", className, "run()",
						"Message incoming from master replication server.");

				// Receive message
				debug.trace("transport", className, "run()",
						"Receive the message.");
				// Besides returning the message, receive on a clone already records the restore
				// flag, backup identifier, password, master transport and master address in rstat.
				msg = receive();
				debug.trace("transport", className, "run()",
						"Get the message header.");
				msgHeader = msg.getMessageHeader();

				// Validate and parse message
				debug.trace("transport", className, "run()",
						"Validate and parse message.");
				ReplicationProtocol protocol = new ReplicationProtocol();
				// The header is validated again on the joined message; an invalid header skips the
				// write and only logs.
				if (protocol.validateHeaderFromReplicationMaster(msgHeader
						.getHeader())) {

					debug.trace("transport", className, "run()",
							"Message was validated successfully.");

					// Parse the cloneRestoreImmediately flag
					rstat.setCloneRestoreImmediately(protocol
							.decodeCloneRestoreImmediatelyFromMessage(msg
									.getMessage()));
					debug.trace("transport", className, "run()",
							"Parsed setCloneRestoreImmediately. Value is: "
									+ rstat.getCloneRestoreImmediately());
					// Save backupIdentifier
					rstat.setBackupIdent(protocol
							.decodeBackupIdentifierFromMessage(msg.getMessage()));
					debug.trace("transport", className, "run()",
							"Parsed backupIdentifier. Value is: "
									+ rstat.getBackupIdent());
					// Save the backup password
					rstat.setBackupPW(protocol.decodeBackupPasswordFromMessage(msg
							.getMessage()));
					debug.trace("transport", className, "run()",
							"Parsed backup password.");
					// Write backup to file
					debug.trace("transport", className, "run()",
							"Writing received backup to file.");
					byte[] backup = protocol
							.decodeBackupDataFromMessage(msg.getMessage());

					debug.trace("transport", className, "run()",
							"Decoding received backup from message.");

					// Get the directory where we need to restore

					String restoreDir = null;

					try {
						debug.trace("transport",
								className,
								"run()",
								"extracting the dir name from the config file to restore the restore file.");

						// The restore directory is resolved so that a missing key, a path that
						// does not exist, a path that is not a directory or an empty string all
						// fall back to TKLM_ROOT + "/restore/".
						restoreDir = (String) rconfig
								.get("replication.BackupDestDir");

						if (restoreDir != null) {

							boolean restoreDirExists = new File(restoreDir).exists();

							if (restoreDirExists) {
								boolean restoreDirIsDirectory = new File(restoreDir)
										.isDirectory();
								if (restoreDirIsDirectory == true) {
									debug.trace("transport", className, "run()",
											"replication.BackupDestDir is : "
													+ restoreDir);
								} else {
									debug.trace(
											"transport",
											className,
											"run()",
											"Default value for the replication.BackupDestDir is using.");
									restoreDir = TKLMUtil.TKLM_ROOT + "/restore/";
								}
							}

							if (!restoreDirExists) {
								debug.trace(
										"transport",
										className,
										"run()",
										"replication.BackupDestDir: "
												+ restoreDir
												+ " in the config file does not exit. Default value is using.");
								restoreDir = TKLMUtil.TKLM_ROOT + "/restore/";
							}
						}

						if (restoreDir == null) {
							debug.trace(
									"transport",
									className,
									"run()",
									"replication.BackupDestDir in the config file is not valid. Default value is using.");
							restoreDir = TKLMUtil.TKLM_ROOT + "/restore/";
						}

						if (restoreDir.equalsIgnoreCase("")) {
							debug.trace(
									"transport",
									className,
									"run()",
									"replication.BackupDestDir in the config file is not valid. Default value is using.");
							restoreDir = TKLMUtil.TKLM_ROOT + "/restore/";
						}

					} catch (KLMException ke) {
						// A config read error is only logged, leaving restoreDir as it was; if it
						// is still null the file name below starts with "null".
						debug.trace("transport", className, "run()",
								"Error reading replication.BackupDestDir from replication config file.",
								ke);
					}

					// Example: directory "/data/restore" and identifier "abc" give
					// "/data/restore/restore_abc.jar".
					String filename = restoreDir
							+ "/"
							+ "restore_"
							+ rstat.getBackupIdent()
							+ ".jar";
					// The identifier comes from the peer, so the canonical file path must lie
					// under the restore directory; an identifier such as "../x" resolves outside
					// it and is rejected.
					if (!isInsideDirectory(new File(restoreDir + "/"), new File(filename))) {
						debug.trace("transport", className, "run()",
								"Backup identifier does not resolve to a file in the restore directory.");
						// Thrown into the outer catch of this branch, which only logs it; nothing
						// is sent back to the master.
						throw (new KLMException("invalid backup identifier"));
					}
					BufferedOutputStream bos = null;
					// Tracks whether the whole backup reached disk; it becomes true only after
					// write returns, and is reset below if flush or close fails.
					boolean written = false;
					try {
						File file = new File(filename);
						FileOutputStream fos = new FileOutputStream(file);

						bos = new BufferedOutputStream(fos);
						bos.write(backup);
						written = true;
						debug.trace("transport", className, "run()",
								"Successfully wrote received backup to file as: "
										+ filename);

					} catch (FileNotFoundException ex) {
						debug.trace("transport", className, "run()",
								"Specified file not found.", ex);
					} catch (IOException ex2) {
						debug.trace("transport", className, "run()",
								"Error while writing file.", ex2);
					}

					// Close bos
					if (bos != null) {
						// Flushing and closing can still fail after a successful write, for
						// example when the disk fills while buffered bytes are pushed out.
						try {
							bos.flush();
							bos.close();
						} catch (Exception ex) {
							// Backup may not be fully written
							written = false;
						}
					}

					// Restoring-now is cleared before throwing so a flag possibly set by receive
					// does not remain set for a backup that was never written.
					if (!written) {
						rstat.setRestoringNowFalse();
						throw (new KLMException("backup could not be written"));
					}

					debug.trace("transport", className, "run()",
							"Backup as received and written to file.");

					// The scheduled restore reads the backup file name from ReplicationStatus, so
					// it is recorded before scheduling.
					rstat.setBackupFilename(filename);

					// Schedule restore
					debug.trace("transport", className, "run()",
							"Schedule restore.");
					int timeTillNextRestore = -2;

					// If config flag set, Restore from replication backup
					// immediately
					if (rstat.getCloneRestoreImmediately()) {
						debug.trace("transport", className, "run()",
								"Restore from replication backup immediately.");
						// Tell ReplicationSecheduler to run restore!
						timeTillNextRestore = 1;
						rstat.setRestoringNowTrue();
						rs.scheduleRestore(timeTillNextRestore);
						// Blocks this thread, polling once a second, until the restoring-now flag
						// in ReplicationStatus is cleared, which this method does not do itself.
						while (rstat.getRestoringNow()) {
							Thread.sleep(1000);
						}
					} else {
						debug.trace("transport", className, "run()",
								"Schedule restore from replication backup.");
						// Get time until next scheduled event from
						// ReplicationScheduler
						timeTillNextRestore = rs
								.getRestoreTimeUntilNextScheduledEvent();
						Calendar tempCal = Calendar.getInstance();
						// Example: a return of 3600 schedules the restore an hour from now.
						if (timeTillNextRestore != -1) {
							tempCal.add(Calendar.SECOND, timeTillNextRestore);

							debug.trace("transport", className, "run()",
									"Restoring in: " + timeTillNextRestore
											+ " secs.");
							// Tell ReplicationSecheduler to run restore!
							rs.scheduleRestore(timeTillNextRestore);
						} else {
							debug.trace(
									"transport",
									className,
									"run()",
									"Restore time not specified in replication config file. Defaulting to immediate replication upon receiving a backup.");
							// With no configured time the restore is scheduled one second out and
							// this thread waits for it, as in immediate mode.
							tempCal.add(Calendar.SECOND, timeTillNextRestore);
							rstat.setRestoringNowTrue();
							rs.scheduleRestore(1);
							while (rstat.getRestoringNow()) {
								Thread.sleep(1000);
							}
						}
					}

				} else {
					debug.trace("transport", className, "run()",
							"Message was not valid.");
				}

			} catch (Exception ex) {
				debug.trace("transport", className, "run", ex);
			}
		}

		else if (ReplicationConfigValidator.isMaster()) {
			debug.trace("replication", className, "run()",
					"Backup was sent successfully. Waiting for clone response. Should be immediately after restore has completed.");
			// Wait for client to send response.
			try {
				debug.trace("replication", className, "run()",
						"Checking for response from clone.");
				// A reset, timeout or broken pipe during open leaves bis null, so the receive that
				// follows returns null instead of throwing.
				open();
				msg = receive();
				debug.trace("replication", className, "run()",
						"Successfully read response from clone.");

				// Reaching this line means a reply was read without error, or none was available
				// because open left the streams unset; both are audited as success.
				auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "run() "+resource.getFormattedString("CTGKM2229I", null),
		        		sslSock.getInetAddress().getHostAddress());

				auditObject.auditSuccess_ResourceMng(this, "execute", "run() "+resource.getFormattedString("CTGKM2229I", null),
		        		sslSock.getInetAddress().getHostAddress());
			} catch (KLMException ex) {
				auditObject.auditFailure_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2229I", null),
		        		sslSock.getInetAddress().getHostAddress(), ex);

				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2229I", null),
		        		sslSock.getInetAddress().getHostAddress(), ex);
				
				debug.trace(
						"replication",
						className,
						"run()",
						"Data format Exception on clone's response to backup. Clone IP: "
								+ sslSock.getInetAddress().getHostAddress(), ex);
			} catch (IOException ex) {
				
                auditObject.auditFailure_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2229I", null),
                		sslSock.getInetAddress().getHostAddress(), ex);
                
                auditObject.auditFailure_Replication_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2229I", null),
                		sslSock.getInetAddress().getHostAddress(), ex);
                
				debug.trace(
						"replication",
						className,
						"run()",
						"Error reading data from clone response. Clone IP: "
								+ sslSock.getInetAddress().getHostAddress(), ex);
			}

			// msg is null when open left the streams unset or when receive threw.
			if (msg == null) {

				// If CloneRestoreImmediate is false, client will complete
				// replication on TKLM clone
				if (!rstat.getCloneRestoreImmediately()) {

					debug.trace(
							"replication",
							className,
							"run()",
							"Replication will be completed at the time specified by"
									+ "restore.DailyStartReplicationRestoreTime on the clone system:");

					// Update replication config with replication date
					// Record the current time as the last successful replication
					Date currentDate = new Date();
					// The current time in epoch milliseconds is stored; the string read back below
					// is what ReplicationStatus formats from it.
					rstat.setLastSuccessfulReplication(currentDate.getTime());

					debug.trace(
							"replication",
							className,
							"run()",
							"Update the replication config file with the last successful replication date.");

					String lastSuccessfulReplicationDate = rstat
							.getLastSuccessfulReplication();

					try {
						// replace updates the key in memory and sync persists the replication
						// config; a failure in either is only logged.
						rconfig.replace("lastSuccessfulReplicationDate",
								lastSuccessfulReplicationDate);

						rconfig.sync();
					} catch (KLMException e2) {
						debug.trace(
								"replication",
								className,
								"run()",
								"KLMException updating the replication config file with the lastSuccessfulReplicationDate.",
								e2);
					}

					debug.trace(
							"replication",
							className,
							"run()",
							"The replication config file updated with the last successful replication date.");

					// ReleaseKeysAfterReplication
					// Read the key release settings

					String enableKeyRelease = null;
					String backupBeforeServing = null;
					String releaseKeys = null;

					try {

						// Keys are released only when backup.keycert.before.serving is "true" (a
						// missing or empty value counts as "true"), enableKeyRelease is "true" and
						// backup.ReleaseKeys is "restore", all compared without regard to case.
						enableKeyRelease = (String) config
								.get("enableKeyRelease");

						backupBeforeServing = (String) config
								.get("backup.keycert.before.serving");

						releaseKeys = (String) rconfig
								.get("backup.ReleaseKeys");

						if (backupBeforeServing == null) {
							backupBeforeServing = "true";
						}

						if (backupBeforeServing
								.equalsIgnoreCase("")) {
							backupBeforeServing = "true";
						}

						if (enableKeyRelease != null) {

							if (releaseKeys != null) {

								if ((backupBeforeServing.equalsIgnoreCase("true"))
										&& (enableKeyRelease
												.equalsIgnoreCase("true"))
										&& (releaseKeys
												.equalsIgnoreCase("restore"))) {

									debug.trace("replication", className,
											"run()",
											"keys are set to be released after restore.");

									// The shared static client is fetched on first use; if that
									// fails, the check below turns it into a logged KLMException.
									if (client == null) {
										try {
											client = KeyCertManagement
													.getInstance();
										} catch (KLMException e1) {
											debug.trace(
													"replication",
													className,
													"run()",
													"Could not get instance for KeyCertManagement in order to release the keys.",
													e1);
										}
									}

									debug.trace("replication", className,
											"run()", "Release the keys");
									try {
										if (client == null) {
											throw (new KLMException("KeyCertManagement instance unavailable"));
										}
										client.releaseKeys();
										debug.trace("replication", className,
												"run()",
												"all the keys have been released.");
									} catch (KLMException ke) {
										debug.trace("replication", className,
												"run()",
												"Error releasing the keys!."
														+ ke);
									}
								} else {
									debug.trace("replication", className,
											"run()",
											"Either enableKeyRelease or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
								}

							} else {
								debug.trace("replication", className, "run()",
										"backup.ReleaseKeys was null.");
							}

						} else {
							debug.trace("replication", className, "run()",
									"enableKeyRelease was null.");
						}
					} catch (KLMException ke) {

						debug.trace(
								"replication",
								className,
								"run()",
								"Exception when reading backup.ReleaseKeys from replication config file.",
								ke);
					}
				}
				// This trace runs for every null reply, including the case where no success was
				// recorded because immediate restore was requested.
				debug.trace("replication", className, "run()",
						"Message from clone is null.");
				debug.exit("replication", className, "run()");
				return;
			} else {
				// A reply was read; decodeCloneRestoreMessage decides from its bytes whether the
				// clone reports a successful restore.
				if (rp.decodeCloneRestoreMessage(msg.getMessage())) {

					auditObject.auditSuccess_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2236I", null),
			        		sslSock.getInetAddress().getHostAddress());
					
					auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2236I", null),
			        		sslSock.getInetAddress().getHostAddress());
					
					debug.trace("replication", className, "run()",
							"Clone replication response validated. Clone IP: "
									+ sslSock.getInetAddress().getHostAddress());

					// Update replication config with replication date
					// Record the current time as the last successful replication
					Date currentDate = new Date();
					// Same bookkeeping as the null-reply path: record now as the last success and
					// persist it to the replication config.
					this.rstat.setLastSuccessfulReplication(currentDate
							.getTime());
					
					debug.trace(
							"replication",
							className,
							"run()",
							"Update the replication config file with the last successful replication date.");

					String lastSuccessfulReplicationDate = rstat
							.getLastSuccessfulReplication();

					try {
						rconfig.replace("lastSuccessfulReplicationDate",
								lastSuccessfulReplicationDate);
						rconfig.sync();
					} catch (KLMException e1) {
						debug.trace(
								"replication",
								className,
								"run()",
								"KLMException updating the replication config file with the lastSuccessfulReplicationDate.",
								e1);
					}

					debug.trace(
							"replication",
							className,
							"run()",
							"The replication config file updated with the last successful replication date.");

					// ReleaseKeysAfterReplication
					// Read the key release settings
					String enableKeyRelease = null;
					String backupBeforeServing = null;
					String releaseKeys = null;
					// The same key-release rule as for the null reply is applied here, with the
					// same defaults and comparisons.
					try {

						enableKeyRelease = (String) config
								.get("enableKeyRelease");

						backupBeforeServing = (String) config
								.get("backup.keycert.before.serving");

						releaseKeys = (String) rconfig
								.get("backup.ReleaseKeys");

						if (backupBeforeServing == null) {
							backupBeforeServing = "true";
						}

						if (backupBeforeServing
								.equalsIgnoreCase("")) {
							backupBeforeServing = "true";
						}

						if (enableKeyRelease != null) {

							if (releaseKeys != null) {

								if ((backupBeforeServing.equalsIgnoreCase("true"))
										&& (enableKeyRelease
												.equalsIgnoreCase("true"))
										&& (releaseKeys
												.equalsIgnoreCase("restore"))) {

									debug.trace("replication", className,
											"run()",
											"keys are set to be released after restore.");

									if (client == null) {
										try {
											client = KeyCertManagement
													.getInstance();
										} catch (KLMException e1) {
											debug.trace(
													"replication",
													className,
													"run()",
													"Could not get instance for KeyCertManagement in order to release the keys.",
													e1);
										}
									}

									debug.trace("replication", className,
											"run()", "Release the keys");
									try {
										if (client == null) {
											throw (new KLMException("KeyCertManagement instance unavailable"));
										}
										client.releaseKeys();
										debug.trace("replication", className,
												"run()",
												"all the keys have been released.");
									} catch (KLMException ke) {
										debug.trace("replication", className,
												"run()",
												"Error releasing the keys!."
														+ ke);
									}
								} else {
									debug.trace("replication", className,
											"run()",
											"Either enableKeyRelease or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
								}
							} else {
								debug.trace("replication", className, "run()",
										"backup.ReleaseKeys was null.");
							}
						} else {
							debug.trace("replication", className, "run()",
									"enableKeyRelease was null.");
						}
					} catch (KLMException ke) {
						debug.trace(
								"replication",
								className,
								"run()",
								"Exception when reading backup.ReleaseKeys from replication config file.",
								ke);
					}
				} else {
					
					// A reply that fails validation is audited as a failure on both trails and
					// nothing else is changed.
					auditObject.auditFailure_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2237E", null),
			        		sslSock.getInetAddress().getHostAddress());
					
					auditObject.auditFailure_Replication_ResourceMng(this, "execute", "run(). "+resource.getFormattedString("CTGKM2237E", null),
			        		sslSock.getInetAddress().getHostAddress());
					
					debug.trace("replication", className, "run()",
							"Clone replication response failed validation. Clone IP: "
									+ sslSock.getInetAddress().getHostAddress());
				}
			}
			debug.exit("transport", className, "run");
		}
	}

	/**
	 * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
	 * test.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// A trailing separator is enforced so "/data/restore" does not count as containing
		// "/data/restore2/x".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// Example: base "/data/restore/" contains "/data/restore/restore_abc.jar" but not
		// "/data/other.jar".
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Reads exactly length bytes, blocking until all arrive; throws IOException if the socket is
	 * closed or the stream ends early, so callers never see a short buffer.
	 */
	private byte[] receive(int length) throws IOException {
		// Locks the same monitor as receive(), which already holds it; Java monitors are
		// reentrant, so the nested lock does not block.
		synchronized (bis) {

			debug.entry("transport", className, "receive(int)");
			byte[] b = new byte[length];

			if (sslSock.isClosed()) {
				debug.trace("transport", className, "received(int)",
						"socket is closed");
				throw (new IOException("Socket is closed"));
			}

			int c = 0;
			int offset = 0;

			// A single read may return fewer bytes than requested, as TLS records and buffering
			// split the data.
			int read = bis.read(b);

			if (read != -1) {

				if (read != length) {

					// Keep reading until the buffer is full or the stream ends
					while (read < length) {
						offset = read;
						c = bis.read(b, offset, length - offset);
						// A stream end in the middle of a field is an error rather than a partial
						// result.
						if (c == -1) {
							throw (new IOException("End of stream reached"));
						}

						read = offset + c;
					}
				}
			} else {
				throw (new IOException("End of stream reached"));
			}

			debug.exit("transport", className, "receive(int)");
			return (b);
		}
	}

	/**
	 * Returns the number of bytes readable without blocking, or 0 if the query throws.
	 */
	public int available() {

		debug.entry("transport", className, "available()");
		int available = 0;
		try {
			available = bis.available();
		} catch (IOException ex) {
			debug.trace("transport", className, "available", ex);
		}

		debug.exit("transport", className, "available()");
		return (available);
	}

	/**
	 * Reads one framed message whose layout depends on the role and returns all its bytes joined
	 * in arrival order, so ReplicationProtocol decoders can parse the full frame. Returns null
	 * when open never created the input stream.
	 */
	public ReplicationTransportMessage receive() throws KLMException,
			IOException {

		debug.entry("transport", className, "receive()");

		ReplicationMessageHeader msgHeader;
		ReplicationTransportMessage msg = null;
		byte[] tempMsg;

		// Only the byte values 0 and 1 are used, when checking the clone restore flag below.
		Byte FALSE = (byte) 0;
		Byte TRUE = (byte) 1;

		ArrayList<byte[]> dataList = new ArrayList<byte[]>();

		if (bis == null) {
			debug.trace("transport", className, "receive()",
					"Message header is null.");
			msg = null;
		} else {

			// Holding the input lock for the whole message keeps another reader from taking bytes
			// out of the middle of a frame.
			synchronized (bis) {

				debug.trace("transport", className, "receive()",
						"Receiving the message header.");
				// Every frame starts with a 5-byte header.
				msgHeader = new ReplicationMessageHeader(receive(5));

				debug.trace("transport", className, "receive()",
						"Validate the message header.");

				// A header valid in either direction is accepted here; only a header that passes
				// neither check is rejected.
				if ((!rp.validateHeaderFromReplicationMaster(msgHeader
						.getHeader()) && (!rp
						.validateHeaderFromReplicationClone(msgHeader
								.getHeader())))) {
					debug.trace("transport", className, "receive()",
							"Invalid message header.");
					throw (new KLMException("invalid header"));
				}
				// Else message header is valid

				// Append header to the message
				dataList.add(msgHeader.getHeader());

				// If clone, get isCloneRestoreImmediately flag
				if (ReplicationConfigValidator.isClone()) {

					// Clone frame after the header: 1 flag byte, 8-byte length, 4-byte identifier
					// count, identifier, 4-byte password count, password, then length bytes of
					// backup data.
					byte[] setCloneRestoreImmediately;

					// Get the cloneRestoreImmediately flag value.
					debug.trace("transport", className, "receive()",
							"Receive the cloneRestoreImmediately flag.");
					setCloneRestoreImmediately = receive(1);
					// Only bytes 0 and 1 are accepted; each sets both the clone restore flag and
					// the restoring-now flag in ReplicationStatus, and any other value throws.
					if (setCloneRestoreImmediately[0] == FALSE.byteValue()) {
						debug.trace("transport", className, "receive()",
								"Setting clone restore now to true.");
						rstat.setCloneRestoreImmediately(true);
						rstat.setRestoringNowTrue();
					} else if (setCloneRestoreImmediately[0] == TRUE
							.byteValue()) {
						debug.trace("transport", className, "receive()",
								"Setting clone restore now to false.");
						rstat.setCloneRestoreImmediately(false);
						rstat.setRestoringNowFalse();
					} else {
						debug.trace("transport", className, "receive()",
								"Invalid cloneRestoreImmediately value parsed from message.");
						throw (new KLMException("invalid cloneRestoreImmediately value"));
					}

					dataList.add(setCloneRestoreImmediately);

					// Message length
					byte[] messageLengthBytes;
					messageLengthBytes = receive(8);
					// The eight bytes are read as an unsigned big-endian long: bytes 00 00 00 00
					// 00 00 01 00 give 256.
					long length = ((long) (0xff & messageLengthBytes[0]) << 56
							| (long) (0xff & messageLengthBytes[1]) << 48
							| (long) (0xff & messageLengthBytes[2]) << 40
							| (long) (0xff & messageLengthBytes[3]) << 32
							| (long) (0xff & messageLengthBytes[4]) << 24
							| (long) (0xff & messageLengthBytes[5]) << 16
							| (long) (0xff & messageLengthBytes[6]) << 8 | (long) (0xff & messageLengthBytes[7]) << 0);

					debug.trace("transport", className, "receive()",
							"Received length of the message: " + length + ".");

					dataList.add(messageLengthBytes);

					// Receive the size of the backupIdentifier
					byte[] identifierSizeBytesRead = receive(4);
					// The count bytes stay in the joined message as well as being decoded.
					dataList.add(identifierSizeBytesRead);

					int backupIdentifierSize = 2;
					ByteArrayInputStream bs;
					DataInputStream ds;
					bs = new ByteArrayInputStream(identifierSizeBytesRead);
					ds = new DataInputStream(bs);
					// The received count is doubled to get the byte length: a count of 10 reads 20
					// identifier bytes.
					backupIdentifierSize = backupIdentifierSize * ds.readInt();
					byte[] identifierBytesRead = null;

					// Backup identifier
					debug.trace("transport", className, "receive()",
							"Received backupidentifier length: "
									+ backupIdentifierSize);
					identifierBytesRead = receive(backupIdentifierSize);
					dataList.add(identifierBytesRead);
					// Decoded with the platform default charset.
					String backupIdentifier = new String(identifierBytesRead);
					debug.trace("transport", className, "receive()",
							"Received Backup Identifier: " + backupIdentifier);
					rstat.setBackupIdent(backupIdentifier);

					// Receive the size of the password
					debug.trace("transport", className, "receive()",
							"Receiving the password length.");
					byte[] passwordSizeBytesRead = receive(4);
					dataList.add(passwordSizeBytesRead);

					int passwordSize = 2;
					ByteArrayInputStream bais;
					DataInputStream dis;
					bais = new ByteArrayInputStream(passwordSizeBytesRead);
					dis = new DataInputStream(bais);
					// Doubled the same way as the identifier count: a count of 8 reads 16 password
					// bytes.
					passwordSize = passwordSize * dis.readInt();
					byte[] passwordBytesRead = null;

					// Receive the password
					debug.trace("transport", className, "receive()",
							"Receiving the password.");
					// The password is stored in ReplicationStatus as a string and its raw bytes
					// also stay in the joined message.
					passwordBytesRead = receive(passwordSize);
					dataList.add(passwordBytesRead);
					String backupPassword = new String(passwordBytesRead);
					rstat.setBackupPW(backupPassword);

					// Read in the rest of the data:
					tempMsg = receive((int) length);
					// The backup data is read as one block of the announced length cast to int.
					dataList.add(tempMsg);

					debug.trace("transport", className, "receive()",
							"Received the rest of the data.");

					// The joined array is header, flag, length, counts, identifier, password and
					// data in that order.
					tempMsg = joinByteArrays(dataList);

					debug.trace(
							"transport",
							className,
							"receive()",
							"Setting replication master transport for sending clone response.");
					// Registering this transport lets a clone response be sent back on the same
					// connection, so the socket must stay open after this method returns.
					rstat.setMasterSSLTransport(this);
					rstat.setMasterAddress(sslSock.getInetAddress()
							.getHostAddress());

					debug.trace("transport", className, "receive()",
							"Save the all the data received as a replication transport message.");
					msg = new ReplicationTransportMessage(tempMsg);

				} else if (ReplicationConfigValidator.isMaster()) {

					// Master frame after the header: an 8-byte length followed by exactly one more
					// byte. The decoded length is only logged and does not control how much is
					// read.
					byte[] tempInByteArray;

					// Message length --
					debug.trace(
							"transport",
							className,
							"receive()",
							"Receiving the next 8 bytes which is the length of the message.");
					tempInByteArray = receive(8);

					// Same unsigned big-endian decoding as in the clone branch.
					long length = ((long) (0xff & tempInByteArray[0]) << 56
							| (long) (0xff & tempInByteArray[1]) << 48
							| (long) (0xff & tempInByteArray[2]) << 40
							| (long) (0xff & tempInByteArray[3]) << 32
							| (long) (0xff & tempInByteArray[4]) << 24
							| (long) (0xff & tempInByteArray[5]) << 16
							| (long) (0xff & tempInByteArray[6]) << 8 | (long) (0xff & tempInByteArray[7]) << 0);

					debug.trace("transport", className, "receive()",
							"length of the message is" + length + ".");

					debug.trace("transport", className, "receive()",
							"Copy in bytes for msg length.");
					dataList.add(tempInByteArray);

					tempInByteArray = receive(1);

					dataList.add(tempInByteArray);

					// Join all data
					tempInByteArray = joinByteArrays(dataList);

					// Populate message
					msg = new ReplicationTransportMessage(tempInByteArray);
				}
			}

		}

		debug.trace("transport", className, "receive()",
				"Returning the transport message.");
		debug.exit("transport", className, "receive()");

		return (msg);
	}

	/**
	 * Writes the whole message and flushes it while holding the output lock, so concurrent senders
	 * cannot interleave frames. Any write error is rethrown as an IOException carrying the
	 * original as its cause.
	 */
	public void send(ReplicationTransportMessage msg) throws IOException {

		debug.entry("transport", className, "send()");

		debug.trace("transport", className, "send", "Synchronize bos");

		synchronized (bos) {

			debug.trace("transport", className, "send", "Get message data");
			byte[] b = msg.getMessage();

			debug.trace("transport", className, "send", "Write data with bos");
			try {
				bos.write(b);
			} catch (Exception ex) {
				debug.trace("transport", className, "send",
						"IO exception doing write" + ex);
				throw (IOException) new IOException("Write failed").initCause(ex);
			}

			debug.trace("transport", className, "send", "Flush data with bos");
			// Flushing is needed because the buffered stream would otherwise hold small messages
			// back from the peer.
			bos.flush();

		}
		debug.exit("transport", className, "send()");

		return;
	}

	/**
	 * Closes both streams and then the socket, and marks this transport closed. Requires open to
	 * have created the streams or left them null; either is handled.
	 */
	public void close() throws IOException {

		debug.entry("transport", className, "close()");

		debug.trace("transport", className, "close()",
				"Closing ReplicationSSLTransport.");

		if (bis != null)
			bis.close();

		if (bos != null)
			bos.close();

		if (sslSock != null)
			sslSock.close();

		// The shutdown calls run after the socket is already closed; any exception they raise is
		// logged and ignored.
		try {
			if (sslSock != null) {
				sslSock.shutdownInput();
			}
			if (sslSock != null) {
				sslSock.shutdownOutput();
			}
		} catch (Exception e) {
			debug.trace("transport", className, "close()", "Ignoring Exception... "
					+ e.getLocalizedMessage());
		}

		isClosed = true;

		debug.exit("transport", className, "close()");

		return;
	}

	/**
	 * Reports only whether close was called on this object.
	 */
	public boolean isClosed() {

		debug.entry("transport", className, "isClosed()");

		debug.exit("transport", className, "isClosed()");

		return (isClosed);
	}

	/**
	 * Remote port of the connected socket.
	 */
	public int getPort() {

		debug.entry("transport", className, "getPort()");

		debug.exit("transport", className, "getPort()");

		return (sslSock.getPort());
	}

	/**
	 * Uses InetAddress.toString, which yields "hostname/address" rather than just the address.
	 */
	public String getInetAddress() {

		debug.entry("transport", className, "getInetAddress()");

		debug.exit("transport", className, "getInetAddress()");

		return (sslSock.getInetAddress().toString());
	}

	/**
	 * Concatenates the arrays in list order into one new array; an empty list gives an empty
	 * array.
	 */
	public byte[] joinByteArrays(List<byte[]> data) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (byte[] b : data) {
			out.write(b, 0, b.length);
		}

		return out.toByteArray();
	}

}
