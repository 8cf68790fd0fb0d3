// JUnit 4 rule for the stand-in API server (StubServer): starts it once per JVM and clears its
// state before each test. Robolectric loads test classes afresh in each sandbox, so the rule
// reaches the one server through the class loader that holds JUnit (never a sandbox), by name.
package stubserver;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public class StubServerRule implements TestRule {

	@Override
	public Statement apply(final Statement base, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				call("start");
				call("reset");
				base.evaluate();
			}
		};
	}

	/** The last SMS code "sent" to mobile, or null. */
	public String lastCode(String mobile) {
		return (String) call("lastCode", mobile);
	}

	/** A copy of the user record, or null. */
	@SuppressWarnings("unchecked")
	public java.util.Map<String, Object> user(String mobile) {
		return (java.util.Map<String, Object>) call("user", mobile);
	}

	/** A copy of the order record, or null. */
	@SuppressWarnings("unchecked")
	public java.util.Map<String, Object> order(int id) {
		return (java.util.Map<String, Object>) call("order", id);
	}

	/** A driver takes (COMING), finishes (BAO) or drops the order. */
	public void setOrderStatus(int id, String status, String driverMobile) {
		call("setOrderStatus", id, status, driverMobile);
	}

	/** The version update_version offers; null: the version the app reports. */
	public void setLatestVersion(String version) {
		call("setLatestVersion", version);
	}

	/** Any public static method of StubServer, by name. */
	public static Object call(String name, Object... args) {
		try {
			Class<?> c = Class.forName("stubserver.StubServer", true, Description.class.getClassLoader());
			for (java.lang.reflect.Method m : c.getMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
					return m.invoke(null, args);
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
