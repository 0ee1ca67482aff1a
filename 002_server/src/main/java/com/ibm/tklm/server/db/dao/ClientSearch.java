/*
 * Reads client records from the KMT_CLIENT table and turns each row into a KLMClient. A single
 * shared ClientSearch builds a Search query for each call: by UUID, by host and port, by a sample
 * client whose set fields become AND filters, or over all rows, with or without paging. Every
 * public method sends rows through processRow and then closes the result set's statement in a
 * finally block. SQLExceptions go to Utils.defaultSqlExceptionHandler. Entry and exit are traced
 * through KMSDebug under the "klmstoreapi" component.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Has no per-call state beyond the debug handle, so the single instance from getInstance serves
 * every caller, and each method builds its own Search and ResultSet.
 */
public class ClientSearch
{
  private final static String CLASS_NAME = ClientSearch.class.getName();
  /**
   * Set once in the private constructor and used by every method for entry and exit tracing.
   */
  private KMSDebug debug;
  private static ClientSearch theInstance = null;
  
  private ClientSearch()
  {
     debug = KMSDebug.getDebug();
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static ClientSearch getInstance()
  {
     if (theInstance == null) theInstance = new ClientSearch(); 
     return theInstance;
  }

  /**
   * Uses the first row whose UUID column equals the given uuid. No matching row is an error here:
   * it throws ObjectDoesNotExistException tagged with the uuid and the CLIENT object type, unlike
   * the ip/port lookup, which returns null.
   */
  public KLMClient lookup(String uuid) throws TklmDataStoreException
  {
     final String METHOD_NAME = "lookup (uuid)"; 
     debug.entry("klmstoreapi", CLASS_NAME, 
                    METHOD_NAME,  new Object[] { uuid });


     ResultSet rs = null;
     KLMClient obj = null;
     try
     {
        String tablename = "KMT_CLIENT";
        String filterByColumnName = "UUID";
        String filterValue = uuid;
        String prefix = "";
        Search s = new Search();
        rs = s.lookup(tablename, prefix, filterByColumnName, filterValue);
        // Only the first row is read; any further rows with the same UUID are ignored.
        if (rs.next()) obj = processRow(rs); 
        else 
        {
          // The exit trace is written here because the throw skips the exit trace at the end of
          // the method.
          debug.exit("klmstoreapi", CLASS_NAME,
                       METHOD_NAME, "Client=null");
          ObjectDoesNotExistException e = new ObjectDoesNotExistException();
          e.setObjectUUID(uuid);
          e.setObjectType(TklmDataStoreException.OBJECT_TYPE.CLIENT);  
          throw e;      
        } 
     }
     catch (SQLException sqle)
     {
        // If the handler returns without throwing, obj is still null, and the method carries on
        // and returns null.
        Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
     }
     finally
     {
        try
        {
           if (rs != null)
           {
              // The statement is closed first. Under JDBC, closing a Statement also closes its
              // current ResultSet, and calling close on a ResultSet that is already closed does
              // nothing, so the rs.close() that follows is harmless.
              rs.getStatement().close();
              rs.close();
              rs = null;
           }
        }
        catch (SQLException sqle)
        {
          Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);   
        }
     }
     debug.exit("klmstoreapi", CLASS_NAME,
                    METHOD_NAME, obj==null? null : obj.toString());
     return obj;
  }

  public KLMClient lookup(String ip, int port) throws TklmDataStoreException
  {
      final String METHOD_NAME = "lookup (ip,port)"; 
      debug.entry("klmstoreapi", CLASS_NAME, 
                     METHOD_NAME,  new Object[] { ip, port});

      ResultSet rs = null;
      KLMClient obj = null;
      try
      {
          String tablename = "KMT_CLIENT";
          NamedParameters parms = new NamedParameters();
          parms.addParam("IP_HOSTNAME", ip);
          parms.addParam("PORT", port);
          String prefix = "";
          Search s = new Search();
          rs = s.searchByANDFilter(tablename, prefix, parms);
          if (rs.next()) obj = processRow(rs); 
          else 
          {
             debug.exit("klmstoreapi", CLASS_NAME,
                            METHOD_NAME, "Client=null");
             // Returning from inside the try still runs the finally block, so the statement is
             // closed on this path too.
             return null;      
          }  
      }
      catch (SQLException sqle)
      {
         Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
      }
      finally
      {
         try
         {
            if (rs != null)
            {
               rs.getStatement().close();
               rs.close();
               rs = null;
            }
         }
         catch (SQLException sqle)
         {
           Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);   
         }
      }
      debug.exit("klmstoreapi", CLASS_NAME,
                     METHOD_NAME, obj==null? null : obj.toString());
      return obj;

  }
  
  /**
   * Query by example: each field of client that is not null, or not -1 for the int fields, becomes
   * an equality filter joined with AND. A client with only host "h1" and type 2 set yields
   * IP_HOSTNAME=h1 AND TYPE=2. Returns every matching row, or an empty list when none match.
   */
  public Collection<KLMClient> search(KLMClient client)throws TklmDataStoreException
  {
     final String METHOD_NAME = "search (client)"; 
     debug.entry("klmstoreapi", CLASS_NAME, 
                    METHOD_NAME,  new Object[] { client });

     ResultSet rs = null;
     String tablename = "KMT_CLIENT";
     NamedParameters parms = new NamedParameters();
     mapColumnsToFilterParams(client, parms);
     String prefix = "";
     Search s = new Search();
     // The query runs before the try block, so only the row reading and closing below go through
     // the SQLException handler.
     rs = s.searchByANDFilter(tablename, prefix, parms);
     Collection<KLMClient> clients = new ArrayList<KLMClient>();
     try
     {
        while(rs.next()) clients.add(processRow(rs));
     }
     catch (SQLException sqle)
     {
        Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
     }
     finally
     {
        try
        {
           if (rs != null)
           {
              rs.getStatement().close();
              rs.close();
              rs = null;
           }
        }
        catch (SQLException sqle)
        {
          Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);   
        }
     }
     debug.exit("klmstoreapi", CLASS_NAME,
                    METHOD_NAME, "search Count = " + clients.size());
     return clients;

  }

  /**
   * Loads every row of KMT_CLIENT through Search.searchAll and returns them in result-set order.
   */
  public Collection<KLMClient> getAll() throws TklmDataStoreException
  {
    final String METHOD_NAME = "getAll()"; 
    debug.entry("klmstoreapi", CLASS_NAME,METHOD_NAME);
    ResultSet rs = null;
    String tablename = "KMT_CLIENT";
    String prefix = "";
    Search s = new Search();
    rs = s.searchAll(tablename, prefix);
    Collection<KLMClient> clients = new ArrayList<KLMClient>();
    try
    {
       while(rs.next()) clients.add(processRow(rs));
    }
    catch (SQLException sqle)
    {
       Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
    }
    finally
    {
       try
       {
          if (rs != null)
          {
             rs.getStatement().close();
             rs.close();
             rs = null;
          }
       }
       catch (SQLException sqle)
       {
         Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);   
       }
    }
    debug.exit("klmstoreapi", CLASS_NAME,
                   METHOD_NAME, "AllClients Count = " + clients.size());
    return clients;
  }  

  /**
   * Passes an empty filter set along with offset and count, so the page window is chosen by
   * Search.searchByANDFilter over the unfiltered table.
   */
  public Collection<KLMClient> getAll(int offset, int count)
      throws TklmDataStoreException
  {
     final String METHOD_NAME = "getAll(offset,count)"; 
     debug.entry("klmstoreapi", CLASS_NAME,METHOD_NAME);
     ResultSet rs = null;
     String tablename = "KMT_CLIENT";
     NamedParameters parms = new NamedParameters();
     String prefix = "";
     Search s = new Search();
     rs = s.searchByANDFilter(tablename, prefix, parms, offset, count);
     Collection<KLMClient> clients = new ArrayList<KLMClient>();
     try
     {
        while(rs.next()) clients.add(processRow(rs));
     }
     catch (SQLException sqle)
     {
        Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);
     }
     finally
     {
        try
        {
           if (rs != null)
           {
              rs.getStatement().close();
              rs.close();
              rs = null;
           }
        }
        catch (SQLException sqle)
        {
          Utils.defaultSqlExceptionHandler(CLASS_NAME, METHOD_NAME, sqle);   
        }
     }
     debug.exit("klmstoreapi", CLASS_NAME,
                    METHOD_NAME, "AllClients Count = " + clients.size());
     return clients;
  }  
  
  /**
   * Builds one KLMClient from the row the cursor is on. The caller must already have advanced it
   * with next(). A field is set only when its column is in the result set, so a query that returns
   * fewer columns leaves the other fields at KLMClient's defaults.
   */
  private KLMClient processRow(ResultSet rs) 
     throws TklmDataStoreException, SQLException
  {
     final String METHOD_NAME = "processRow(ResultSet)"; 
     debug.entry("klmstoreapi", CLASS_NAME,METHOD_NAME);
     KLMClient obj = new KLMClient();
     // The column names are read from the result set's metadata, so the same mapping works
     // whichever columns the query selected.
     Set<String> columns = Utils.getColumnNameSet(rs);

     if (columns.contains("UUID"))
        obj.setUuid(rs.getString("UUID"));

     if (columns.contains("IP_HOSTNAME"))
        obj.setHost(rs.getString("IP_HOSTNAME"));

     if (columns.contains("PORT"))
        obj.setPort(rs.getInt("PORT"));

     if (columns.contains("PRI_EMAIL"))
        obj.setPrimaryEMail(rs.getString("PRI_EMAIL"));

     if (columns.contains("PRI_PHONE"))
        obj.setPrimaryPhone(rs.getString("PRI_PHONE"));

     if (columns.contains("BKUP_EMAIL"))
        obj.setBackupEMail(rs.getString("BKUP_EMAIL"));

     if (columns.contains("BKUP_PHONE"))
        obj.setBackupPhone(rs.getString("BKUP_PHONE"));
        
     if (columns.contains("CAPABILITIES"))
        obj.setCapabilities(rs.getString("CAPABILITIES"));
        
     if (columns.contains("MECHANISMS"))
        obj.setMechanisms(rs.getString("MECHANISMS"));
        
     if (columns.contains("INFO"))
        obj.setInformation(rs.getString("INFO"));
        
     if (columns.contains("CRYPTO_USAGE"))
        obj.setCryptoUsage(rs.getString("CRYPTO_USAGE"));

     if (columns.contains("NAME"))
        obj.setName(rs.getString("NAME"));

     // JDBC getInt returns 0 for SQL NULL, so a null TYPE reaches setType as 0, not as the -1 that
     // mapColumnsToFilterParams treats as unset.
     if (columns.contains("TYPE"))
        obj.setType(rs.getInt("TYPE"));

     // Read as an int like TYPE, so a NULL DEV_TYPE_UUID also arrives as 0.
     if (columns.contains("DEV_TYPE_UUID"))
        obj.setDeviceTypeUUID(rs.getInt("DEV_TYPE_UUID"));

     if (columns.contains("ADD_COL_1"))
         obj.setAdditionalInfo1(rs.getString("ADD_COL_1"));

     if (columns.contains("ADD_COL_2"))
         obj.setAdditionalInfo2(rs.getString("ADD_COL_2"));

     if (columns.contains("ADD_COL_3"))
         obj.setAdditionalInfo3(rs.getString("ADD_COL_3"));

     if (columns.contains("ADD_COL_4"))
         obj.setAdditionalInfo4(rs.getString("ADD_COL_4"));

     if (columns.contains("ADD_COL_5"))
         obj.setAdditionalInfo5(rs.getString("ADD_COL_5"));

     debug.exit("klmstoreapi", CLASS_NAME,
                    METHOD_NAME, obj!=null? obj.toString() : null);
     return obj;      
  }

  /**
   * Does the opposite of processRow for filtering: it adds a named parameter only for fields that
   * are set. Null means unset for strings, and -1 means unset for PORT, TYPE and DEV_TYPE_UUID.
   * Parameters are added under the same column names processRow reads.
   */
  private void mapColumnsToFilterParams(KLMClient client, NamedParameters parms)
  {
     String uuid = client.getUuid();
     if (uuid != null)
        parms.addParam("UUID", uuid);
      
     String hostname = client.getHost();
     if (hostname != null)
        parms.addParam("IP_HOSTNAME", hostname);
    
     // Only -1 is skipped, so a port of 0 is still added as the filter PORT=0.
     int port = client.getPort();
     if (port != -1)
        parms.addParam("PORT", port);
    
     String primaryEMail = client.getPrimaryEMail();
     if (primaryEMail != null)
        parms.addParam("PRI_EMAIL", primaryEMail);
    
     String primaryPhone = client.getPrimaryPhone();
     if (primaryPhone != null)
        parms.addParam("PRI_PHONE", primaryPhone);
    
     String backupEMail = client.getBackupEMail();
     if (backupEMail != null)
        parms.addParam("BKUP_EMAIL", backupEMail);
     
     String backupPhone = client.getBackupPhone();
     if (backupPhone != null)
        parms.addParam("BKUP_PHONE", backupPhone);
    
     int type = client.getType();
     if (type != -1)
        parms.addParam("TYPE", type);
      
     String name = client.getName();
     if (name != null)
        parms.addParam("NAME", name);
      
     int devicetypeuuid = client.getDeviceTypeUUID();
     if (devicetypeuuid != -1)
        parms.addParam("DEV_TYPE_UUID", devicetypeuuid);
        
     String info = client.getInformation();
     if (info != null)
        parms.addParam("INFO", info);
        
     String cryptoUsage = client.getCryptoUsage();
     if (cryptoUsage != null)
        parms.addParam("CRYPTO_USAGE", cryptoUsage);
        
     String capabilities = client.getCapabilities();
     if (capabilities != null)
        parms.addParam("CAPABILITIES", capabilities);
        
     String mechanisms = client.getMechanisms();
     if (mechanisms != null)
        parms.addParam("MECHANISMS", mechanisms);
      
     // The five ADD_COL columns follow the same null-means-unset rule as the other string fields.
     String addcol1 = client.getAdditionalInfo1();
     if (addcol1 != null)
        parms.addParam("ADD_COL_1", addcol1);
      
     String addcol2 = client.getAdditionalInfo2();
     if (addcol2 != null)
        parms.addParam("ADD_COL_2", addcol2);
      
     String addcol3 = client.getAdditionalInfo3();
     if (addcol3 != null)
        parms.addParam("ADD_COL_3", addcol3);
      
     String addcol4 = client.getAdditionalInfo4();
     if (addcol4 != null)
        parms.addParam("ADD_COL_4", addcol4);
     
     String addcol5 = client.getAdditionalInfo5();
     if (addcol5 != null)
        parms.addParam("ADD_COL_5", addcol5); 
  }
}
