package com.syrarel.leiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.BackendServer;

import com.syrarel.leiapp.manager.ManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private BackendServer server;

	@Before
	public void start() {
		server = TestApp.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void rightPasswordOpensMain() {
		TestApp.login(server, "student1", "pass1");
		assertEquals("student1", ManagerFactory.managerFactory().accountManager().getLoginName());
		assertFalse(ManagerFactory.managerFactory().accountManager().getAccount().getToken().isEmpty());
	}
}
