/*
 * Checks, without any server, how the client strips the wrapping from an answer and maps the JSON
 * inside onto a bean.
 */
package net.obvirix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.obvirix.client.dto.CreateOrUpdateApplicationResponse;
import net.obvirix.client.dto.DeploymentDetailsDto;
import net.obvirix.client.dto.InstanceDetails;
import net.obvirix.client.dto.OperationResponse;

import org.junit.Test;

/**
 * The parsing rules that every job's answer passes through.
 */
public class CloudFoundryClientParsingTest {

	/**
	 * Nothing is sent to this host and port, because these tests call only the parsing methods.
	 */
	private CloudFoundryClient client = new CloudFoundryClient("user", "secret", "localhost", 8080, "cfapp", false);

	@Test
	public void removesEachWrapping() {
		String json = "{\"id\":3}";
		// Each of the three wrappings must give back the bare JSON. These are a comment with
		// spaces around it, the HTML textarea page that upload answers come in, and a leading
		// {}&&.
		assertEquals(json, client.removeJsonCommentAndTextArea(" /*" + json + "*/ "));
		assertEquals(json, client.removeJsonCommentAndTextArea("<html><body><textarea rows=\"\" cols=\"\">" + json + "</textarea></body></html>"));
		assertEquals(json, client.removeJsonCommentAndTextArea("{}&&" + json));
	}

	@Test
	public void parsesKnownKeysAndInstances() {
		// The unknown key is dropped rather than failing the parse, and the id is taken.
		CreateOrUpdateApplicationResponse withId = client.parseOperationResponse("/*{\"id\":7,\"unknown\":\"x\"}*/", CreateOrUpdateApplicationResponse.class);
		assertFalse(withId.isIdUnspecified());
		assertEquals(7, withId.getId());
		CreateOrUpdateApplicationResponse withoutId = client.parseOperationResponse("/*{\"name\":\"app\"}*/", CreateOrUpdateApplicationResponse.class);
		// An answer without an id key leaves the id unset, which isIdUnspecified reports.
		assertTrue(withoutId.isIdUnspecified());
		// Without a target class the answer maps to the base OperationResponse itself, not to a
		// subclass.
		assertEquals(OperationResponse.class, client.parseOperationResponse("/*{\"success\":true}*/").getClass());

		// The region key and each instance's port key have no matching property, so parsing drops
		// them while the nested list is still filled.
		DeploymentDetailsDto details = client.parseOperationResponse(
				"/*{\"name\":\"d\",\"state\":\"RUNNING\",\"region\":\"US_EAST_1\",\"instances\":[{\"hostName\":\"h1\",\"state\":\"RUNNING\",\"port\":8080}]}*/",
				DeploymentDetailsDto.class);
		assertEquals("d", details.getName());
		assertEquals("RUNNING", details.getState());
		InstanceDetails instance = details.getInstances().get(0);
		assertEquals("h1", instance.getHostName());
		assertEquals("RUNNING", instance.getState());
	}
}
