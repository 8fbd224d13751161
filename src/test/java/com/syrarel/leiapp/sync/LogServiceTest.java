package com.syrarel.leiapp.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import backend.BackendServer;

import com.syrarel.leiapp.TestApp;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.service.LogService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The action log: a login is logged on the server by the log service that the login starts. */
@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		ManagerFactory.managerFactory().performLogout();
		server.stop();
	}

	@Test
	public void loginIsLogged() throws Exception {
		TestApp.login(server, "student1", "pass1");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LogService.class.getName(), started.getComponent().getClassName());
		assertEquals("1", started.getAction());

		SyncTest.run(LogService.class, started);
		TestApp.waitFor("the log request", () -> !server.logs().isEmpty(), 10000);
		JSONObject log = new JSONObject(server.logs().get(0));
		assertEquals(1, log.getInt("operationType"));
		assertEquals(1, log.getInt("userID"));
		assertEquals("student1", log.getString("userName"));
		assertEquals(1, log.getInt("terminal"));
	}
}
