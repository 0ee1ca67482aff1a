/*
 * Stand-in for the host's configuration service, as far as the admin authorization table is read: one cell
 * with one AuthorizationTableExt whose roles are the groups of the users file (UserRegistry.readUsers).
 * Each role (SecurityRoleExt, roleName) is assigned (RoleAssignmentExt) to the group of the same name and
 * to the users in that group; no special subjects. Read only.
 */
package com.ibm.websphere.management.configservice;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.security.UserRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class ConfigService {

	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query) {
		return new ObjectName[] { pattern };
	}

	public ObjectName[] resolve(Session session, ObjectName scope, String type) {
		return new ObjectName[] { ConfigServiceHelper.createObjectName(scope, type) };
	}

	public Object getAttribute(Session session, ObjectName object, String attribute, boolean all) throws IOException, MalformedObjectNameException {
		String name = object.getKeyProperty("name") == null ? null : ObjectName.unquote(object.getKeyProperty("name"));
		Map<String, List<String>> users = UserRegistry.readUsers();
		Set<String> roles = new LinkedHashSet<String>();
		for (List<String> fields : users.values()) {
			roles.addAll(fields.subList(2, fields.size()));
		}
		ArrayList result = new ArrayList();
		switch (attribute) {
		case "authorizations":
		case "roles":
			for (String role : roles) {
				result.add(name(attribute.equals("roles") ? "SecurityRoleExt" : "RoleAssignmentExt", role));
			}
			return result;
		case "role":
			return name("SecurityRoleExt", name);
		case "users":
			for (Map.Entry<String, List<String>> user : users.entrySet()) {
				if (user.getValue().subList(2, user.getValue().size()).contains(name)) {
					result.add(name("UserExt", user.getKey()));
				}
			}
			return result;
		case "groups":
			result.add(name("GroupExt", name));
			return result;
		case "specialSubjects":
			return result;
		default: // roleName, name
			return name;
		}
	}

	public void discard(Session session) {
	}

	private static ObjectName name(String type, String name) throws MalformedObjectNameException {
		return new ObjectName("config:type=" + type + ",name=" + ObjectName.quote(name));
	}
}
