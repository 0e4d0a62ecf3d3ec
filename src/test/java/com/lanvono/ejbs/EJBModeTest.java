package com.lanvono.ejbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Integration;
import com.lanvono.util.ObjectDB;
import com.lanvono.util.engine.TestPlatform;

import java.io.File;
import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

import org.apache.openejb.core.ThreadContext;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.ContainerSystem;

import org.junit.jupiter.api.Test;

/**
 * The platform in EJB interface mode (setting platform.interface=EJB), its engine classes deployed as the beans of
 * META-INF/ejb-jar.xml in an embedded EJB container, on the shipped schema and seed. Runs in a JVM of its own
 * (surefire execution "ejb"), as TestPlatform starts the platform once per JVM.
 */
public class EJBModeTest {

	@Test
	public void grantUserAndImportGoThroughTheEngineBeans() throws Exception {
		System.setProperty("platform.interface", "EJB");
		Properties p = new Properties();
		p.put(EJBContainer.MODULES, new File("target/classes"));
		try (EJBContainer container = EJBContainer.createEJBContainer(p)) {
			// The test thread calls as a component of the beans' module does (a servlet of the web module in a
			// deployed application), so that the java:module names resolve
			ContainerSystem cs = SystemInstance.get().getComponent(ContainerSystem.class);
			ThreadContext.enter(new ThreadContext(cs.getBeanContext("ejbInterface"), null));
			assertTrue(TestPlatform.start());
			assertEquals(Globals.InterfaceType.EJB, Globals.getInterfaceType());
			Grant g = Grant.getSystemAdmin();
			assertTrue(g.isLoaded());
			assertTrue(Globals.lookup("java:module/ejbGrantManager") instanceof GrantManagerEJB);

			ObjectDB u = g.getTmpObject("User");
			String id = TestPlatform.newUser(u, "ejbuser");
			u.resetFilters();
			u.setFieldFilter("usr_login", "ejbuser");
			assertEquals(id, u.search().get(0)[0]);
			assertTrue(u.select(id));
			u.delete();
			assertFalse(u.select(id));

			assertTrue(new Integration().importCSV(g, "User", "usr_login;usr_city\ndesigner;Lyon\n", "test", null).isOk());
			assertEquals("Lyon", g.simpleQuery("select usr_city from m_user where usr_login=?", TestPlatform.values("designer")));
		}
	}
}
