/*
 * Stand-in for the SDO data object as the sign-in code fills it (properties set by name, list properties);
 * made by com.ibm.websphere.wim.util.SDOHelper.
 */
package commonj.sdo;

import java.util.List;

public interface DataObject {

	void set(String path, Object value);

	Object get(String path);

	List getList(String path);
}
