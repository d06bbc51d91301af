package net.obvirix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.obvirix.client.dto.ApplicationDTO;
import net.obvirix.client.dto.ApplicationDetailsDto;
import net.obvirix.client.dto.ApplicationInfo;
import net.obvirix.client.dto.DeploymentDetailsDto;
import net.obvirix.client.dto.DeploymentDto;
import net.obvirix.client.dto.DeploymentInfo;
import net.obvirix.cloudfoundry.client.util.AuthenticatedHttpClient;
import net.obvirix.cloudfoundry.client.util.LoginFailedException;

import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.CloudFoundryStandIn;

/**
 * Each job of the client against the stand-in server in stubs/.
 */
public class CloudFoundryClientJobsTest {

	private HttpServer server;
	private int port;
	private CloudFoundryClient client;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port. The user name and password must match those
		// passed to the client below, or every job fails to sign in.
		server = CloudFoundryStandIn.start(0, "user", "secret");
		port = server.getAddress().getPort();
		client = new CloudFoundryClient("user", "secret", "localhost", port, "cfapp", false);
	}

	@After
	public void stopServer() {
		// A delay of 0 frees the port at once, so the next test's fresh server starts without
		// waiting.
		server.stop(0);
	}

	/**
	 * Each jar's content is its own name. Jars with the same name therefore have the same SHA-1 in
	 * every WAR, and differently named jars differ. This is what lets shared.jar count as known on
	 * a second upload.
	 */
	private File war(String... jars) throws IOException {
		File war = File.createTempFile("app", ".war");
		war.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
			out.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
			out.write("<web-app/>".getBytes());
			for (String jar : jars) {
				out.putNextEntry(new ZipEntry("WEB-INF/lib/" + jar));
				out.write(jar.getBytes());
			}
		}
		return war;
	}

	private ApplicationInfo appInfo(String name, File war) {
		return ApplicationInfo.newApplicationInfo(name).withWebApp("/" + name, war).withRegion("us-east-1").build();
	}

	/**
	 * Every WAR uploaded this way carries lib.jar, and the id comes from the client's parsed
	 * answer.
	 */
	private long upload(String name) throws Exception {
		return client.createOrUpdateApplication(appInfo(name, war("lib.jar"))).getId();
	}

	private long deploy(long appId, String name) throws Exception {
		DeploymentInfo deploymentInfo = new DeploymentInfo();
		deploymentInfo.setDeploymentName(name);
		deploymentInfo.setApplicationId(appId);
		return client.deployApplication(deploymentInfo).getId();
	}

	@Test
	public void uploadCreatesThenUpdatesWithoutKnownJars() throws Exception {
		File first = war("shared.jar");
		ApplicationInfo created = appInfo("shop", first);
		long id = client.createOrUpdateApplication(created).getId();
		// No jar had been uploaded before, so the client keeps the very same File in the
		// application info rather than a shrunk copy.
		assertSame(first, created.getWarFile());
		assertEquals(id, client.getUploadedApplications().get(0).getId());

		ApplicationInfo updated = appInfo("shop", war("shared.jar", "new.jar"));
		// Uploading under a name that already exists updates that application: the id stays the
		// same, and the list still holds one entry.
		assertEquals(id, client.createOrUpdateApplication(updated).getId());
		assertEquals(1, client.getUploadedApplications().size());
		Set<String> sent = new TreeSet<String>();
		// The info's WAR now names the shrunk copy. The first upload taught the server shared.jar
		// with identical bytes, so only web.xml and new.jar were sent.
		try (ZipFile zip = new ZipFile(updated.getWarFile())) {
			for (ZipEntry entry : Collections.list(zip.entries()))
				sent.add(entry.getName());
		}
		assertEquals(Set.of("WEB-INF/web.xml", "WEB-INF/lib/new.jar"), sent);
	}

	@Test
	public void listsApplications() throws Exception {
		long id = upload("shop");
		List<ApplicationDTO> apps = client.getUploadedApplications();
		assertEquals(1, apps.size());
		assertEquals(id, apps.get(0).getId());
		assertEquals("shop", apps.get(0).getName());
		assertEquals("us-east-1", apps.get(0).getRegion());
		// Nothing has been deployed yet, so the list reports the text "false".
		assertEquals("false", apps.get(0).getDeployed());
	}

	@Test
	public void fillsDeployableOfApplicationDetails() throws Exception {
		long id = upload("shop");
		deploy(id, "shop-1");
		ApplicationDetailsDto details = client.getApplicationDetails(id);
		assertEquals("shop", details.getName());
		assertEquals("true", details.getDeployable());
	}

	@Test
	public void deploysAndListsDeployments() throws Exception {
		long appId = upload("shop");
		long id = deploy(appId, "shop-1");
		List<DeploymentDto> deployments = client.getDeployments();
		assertEquals(1, deployments.size());
		DeploymentDto deployment = deployments.get(0);
		assertEquals(id, deployment.getId());
		assertEquals("shop-1", deployment.getName());
		assertEquals("shop", deployment.getApplicationName());
		assertEquals(appId, deployment.getApplicationId());
		assertEquals("RUNNING", deployment.getState());
		// A new deployment is reported running and healthy straight away, with no waiting.
		assertEquals("OK", deployment.getHealth());

		DeploymentDetailsDto details = client.getDeploymentDetails(id);
		assertEquals("shop-1", details.getName());
		assertEquals(1, details.getInstances().size());
		assertEquals("RUNNING", details.getInstances().get(0).getState());
	}

	@Test
	public void stopsAndRedeploys() throws Exception {
		long id = deploy(upload("shop"), "shop-1");
		client.stopDeployment(id);
		// Stopping and redeploying change only the state text, which the details read back.
		assertEquals("STOPPED", client.getDeploymentDetails(id).getState());
		client.redeploy(id);
		assertEquals("RUNNING", client.getDeploymentDetails(id).getState());
	}

	@Test
	public void deletesDeploymentAndApplication() throws Exception {
		long appId = upload("shop");
		// The deployment is removed, and the list checked, before the application is deleted.
		client.deleteDeployment(deploy(appId, "shop-1"));
		assertTrue(client.getDeployments().isEmpty());
		client.deleteApplication(appId);
		assertTrue(client.getUploadedApplications().isEmpty());
	}

	@Test
	public void signsInAgainWhenTheSessionIsLost() throws Exception {
		CloudFoundryClient wrongPassword = new CloudFoundryClient("user", "wrong", "localhost", port, "cfapp", false);
		assertThrows(LoginFailedException.class, () -> wrongPassword.getUploadedApplications());

		AuthenticatedHttpClient http = new AuthenticatedHttpClient("user", "secret", "localhost", port, "cfapp", false);
		http.setEnableAutoLogin(false);
		String url = "http://localhost:" + port + "/cfapp/ajax/applications.json";
		assertEquals(200, http.executeMethod(new GetMethod(url)));
		http.logout();
		assertEquals(200, http.executeMethod(new GetMethod(url)));
	}

	@Test
	public void failsOnUnknownId() throws Exception {
		assertThrows(UnsupportedOperationException.class, () -> client.getDeploymentDetails(99));
	}
}
