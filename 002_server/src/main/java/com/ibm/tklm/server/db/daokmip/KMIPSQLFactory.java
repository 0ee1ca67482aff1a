package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

import java.sql.Timestamp;
import java.util.Date;

/**
 * <p>Create SQL WHERE clauses for KMIP queries.</p>
 *
 */
public class KMIPSQLFactory {

	/**
	 * <p>Generate an SQL where clause for KMIP key states.</p>
	 * 
	 * @param keyStates Key states to include in the output.
	 * @param prefix Clause prefix (ie table or alias name) to columns, if any.
	 * @param objectType Object type for which the SQL is needed.  Simple
	 *        objects (e.g. keys) have different state column names.
	 * @return Selection clause for input key state values. 
	 *        This clause does not include the 'where' keyword.
	 */
	public static String generateStateSQL( Integer keyStates[],
			                        String  prefix,
			                        ObjectType.ObjectTypes objectType) 
	{
		
		// Column names are resolved per object type, because simple objects such as keys store
		// their state dates under different column names.
		final String ACTIVATION = KmipEntityInterface.ColumnMapper.getColumnName( "ACTIVATIONDATE", objectType );
		final String DEACTIVATION = KmipEntityInterface.ColumnMapper.getColumnName( "DEACTIVATION_DATE", objectType );
		final String DESTROYDATE = KmipEntityInterface.ColumnMapper.getColumnName( "DESTROYDATE", objectType );
		final String COMPROMISED = KmipEntityInterface.ColumnMapper.getColumnName( "COMPROMISEDATE", objectType );
		
		
		StringBuffer sb = new StringBuffer();
		
		// get the current time
		Date curdate = new Date();
		// create a time stamp for right now - SQL format
		Timestamp currentTimeStamp = new Timestamp(curdate.getTime());



		if (prefix != null) {
			prefix = prefix.trim();

		}
        // A non-blank prefix becomes a leading space plus the alias and a dot, so "k" gives " k."
        // and a null or blank prefix leaves the columns unqualified.
        if (prefix != null && prefix.length() > 0 ) {
        	prefix = " " + prefix + ".";
		} else {
  		    prefix = "";
		}
        
		// keyStates must not be null. An empty array produces an empty string, and a state
		// matching none of the branches adds no condition of its own.
		for ( int state : keyStates ) {
				
		boolean has_or = false; 
			
		if( sb.length() > 0 ) {
				sb.append(" OR (");
				has_or = true;
		}
			 
		// Active means the activation date has been reached, the object is neither destroyed nor
		// compromised, and any deactivation date is not yet past.
		if (state == KeyState.ACTIVE) {
			if (!has_or && sb.length() > 0) {
				sb.append(" AND ");
			}

				sb.append(" (" + prefix + ACTIVATION + "<= '"+ currentTimeStamp+"') ");
				sb.append(" AND (" + prefix + DESTROYDATE + " IS NULL) ");
				sb.append(" AND (" + prefix + COMPROMISED + " IS NULL) ");
				sb.append(" AND ((" + prefix + DEACTIVATION + " IS NULL) OR "
						 + " (" + prefix + DEACTIVATION + " IS NOT NULL AND " 
						 + prefix + DEACTIVATION + " >= '"+ currentTimeStamp+"')) ");

		} else 	if  (state == KeyState.COMPROMISED) {
			if (!has_or && sb.length() > 0) {				
				sb.append(" AND ");
			}
				
				sb.append(" (" + prefix + COMPROMISED + " IS NOT NULL) ");
				sb.append(" AND (" + prefix + DESTROYDATE + " IS NULL) ");
				
				
		} else 	if  (state == KeyState.DESTROYED) {
			if (!has_or && sb.length() > 0) {
				sb.append(" AND ");
			}

				sb.append(" (" + prefix + DESTROYDATE + " IS NOT NULL) ");
				sb.append(" AND (" + prefix + COMPROMISED + " IS NULL) ");
				
		} else 	if  (state == KeyState.DESTROYED_COMPROMISED) {
			if (!has_or && sb.length() > 0) {				
				sb.append(" AND ");
			}
			
				sb.append(" (" + prefix + COMPROMISED + " IS NOT NULL) ");
				sb.append(" AND (" + prefix + DESTROYDATE + " IS NOT NULL) ");
				
		} else 	if  (state == KeyState.LIMITED_ACTIVE) {
			if (!has_or && sb.length() > 0) {
				sb.append(" AND ");
			}

				sb.append(" (" + prefix + DEACTIVATION + " IS NOT NULL) ");
				sb.append(" AND (" + prefix + DEACTIVATION + "<= '"+ currentTimeStamp+"') ");
				
		} else 	if  (state == KeyState.PREACTIVE) {
			if (!has_or && sb.length() > 0) {
				sb.append(" AND ");
			}
            
				sb.append(" ((" + prefix + ACTIVATION + " IS NULL) ");
				sb.append(" OR (" + prefix + ACTIVATION + " > '"+ currentTimeStamp+"')) ");
				
		}
		if (has_or) {
				sb.append(") ");
			}
		}
		
		// The clause never contains the WHERE keyword; callers add it.
		return sb.toString();

	}

	/**
	 * <p>Generate a query WHERE clause for objects which have not been
	 * deactivated, destroyed, or compromised.</p>
	 * 
	 * @param prefix Table or alias name for the where clause, if any.
	 * 
	 * @param objectType Object type of the desired query.
	 * 
	 * @return Where clause selecting those object of the given type for which
	 *         deactivation has not occurred and for which the object has not
	 *         been destroyed or compromised.
	 */
	public static String generatePendingSQL(String  prefix,
                                            ObjectType.ObjectTypes objectType ) {
		
		final String DEACTIVATION = KmipEntityInterface.ColumnMapper.getColumnName( "DEACTIVATION_DATE", objectType );
		final String DESTROYDATE = KmipEntityInterface.ColumnMapper.getColumnName( "DESTROYDATE", objectType );
		final String COMPROMISED = KmipEntityInterface.ColumnMapper.getColumnName( "COMPROMISEDATE", objectType );

		
		if (prefix != null) {
			prefix = prefix.trim();
		}
        if (prefix != null && prefix.length() > 0 ) {
			prefix = " " + prefix + ".";
		} else {
  		    prefix = "";
		}
        
		StringBuffer sb = new StringBuffer();
		
		// get the current time
		Date curdate = new Date();
		// create a time stamp for right now - SQL format
		Timestamp currentTimeStamp = new Timestamp(curdate.getTime());
		
		// Same as the ACTIVE test without the activation check, so preactive objects are included
		// too.
		sb.append(" (" + prefix + DESTROYDATE + " IS NULL) ");
		sb.append(" AND (" + prefix + COMPROMISED + " IS NULL) ");
		sb.append(" AND ((" + prefix + DEACTIVATION + " IS NULL) ");
		sb.append(" OR  (" + prefix + DEACTIVATION + " >= '" + currentTimeStamp + "')) ");
		
		return sb.toString();
	}
}
