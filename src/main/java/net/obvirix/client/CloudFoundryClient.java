/*
 * Talks to a remote application-hosting server over HTTP for one user. It uploads WAR-based
 * applications, creates and controls deployments, and reads their lists and details. Every request
 * URL comes from makeFullUrl and is sent by the shared AuthenticatedHttpClient, and any status but
 * 200 makes checkStatus throw. Response bodies are stripped of wrapper text by
 * removeJsonCommentAndTextArea before json-lib parses them, either by hand into DTO lists or by
 * parseOperationResponse into beans. When a create or deploy response lacks an id, a follow-up
 * list request recovers it by name.
 */
package net.obvirix.client;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obvirix.client.dto.ApplicationDTO;
import net.obvirix.client.dto.ApplicationDetailsDto;
import net.obvirix.client.dto.ApplicationInfo;
import net.obvirix.client.dto.CreateOrUpdateApplicationResponse;
import net.obvirix.client.dto.DeployApplicationResponse;
import net.obvirix.client.dto.DeploymentDetailsDto;
import net.obvirix.client.dto.DeploymentDto;
import net.obvirix.client.dto.DeploymentInfo;
import net.obvirix.client.dto.InstanceDetails;
import net.obvirix.client.dto.OperationResponse;
import net.obvirix.client.dto.OperationResponseWithId;
import net.obvirix.cloudfoundry.client.util.AuthenticatedHttpClient;
import net.obvirix.cloudfoundry.knownjars.KnownJarCatalog;
import net.obvirix.cloudfoundry.knownjars.WarFileShrinker;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;
import net.sf.json.util.PropertyFilter;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudFoundryClient implements KnownJarCatalog, ICloudFoundryClient {

	public static final String DEFAULT_USER_AGENT = "CloudFoundry Java Client";
	
	private Log logger = LogFactory.getLog(getClass());
	/**
	 * These defaults are always replaced, because the constructor below is the only one and
	 * assigns every one of them.
	 */
	private String host = "www.cloudfoundry.com";
	private String context = "cfapp";
	private int port = 80;
	private String username;
	private String password;
	private boolean useSsl;

	private AuthenticatedHttpClient aClient;
	/**
	 * Read on every makeFullUrl call, so a change affects later requests. The format places it
	 * directly between the context and the endpoint name, so it needs its leading and trailing
	 * slashes.
	 */
	public String urlPrefix = "/ajax/";
	/**
	 * Copied into aClient only in the constructor, after field initialisers have run, so assigning
	 * it later does not reach aClient.
	 */
	public String userAgent = DEFAULT_USER_AGENT;

	/**
	 * Uses HTTPS on 443, so makePort leaves the port out of every URL.
	 */
	public static CloudFoundryClient makeCloudFoundryDotComClient(String username, String password) {
		return new CloudFoundryClient(username, password, "www.cloudfoundry.com", 443, "cfapp", true); 
	}

	public static ICloudFoundryClient makeTestClient(String username, String password) {
		return new CloudFoundryClient(username, password, "test-server.example", 80, "cfapp", false); 
	}
	
	public CloudFoundryClient(String username, String password, String host, int port, String context, boolean useSsl) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
		this.context = context;
		this.useSsl = useSsl;
		
		// One authenticated HTTP client is built per instance and shared by every request method.
		aClient = new AuthenticatedHttpClient(this.username, this.password, this.host, this.port, this.context, this.useSsl);
		aClient.setUserAgent(userAgent);
	}

	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#createOrUpdateApplication(net.obvirix.client.dto.ApplicationInfo)
	 */
	@Override
	public OperationResponseWithId createOrUpdateApplication(ApplicationInfo appInfo) throws Exception {
		
		String applicationName = appInfo.getApplicationName();
		// The lookup runs before the WAR is shrunk. A result of -1 means no application has that
		// name, and any id above 0 switches to an update.
		long existingId = findApplicationId(applicationName);

		
		// The shrinker gets this client as its KnownJarCatalog. Its result replaces the file
		// inside the caller's ApplicationInfo, so the caller's object is changed.
		WarFileShrinker shrinker = new WarFileShrinker(this);

		appInfo.setWarFile(shrinker.shrink(appInfo.getWarFile()));
		
		if (existingId > 0)
			return updateApplication(existingId, appInfo);
		else
			return createApplication(appInfo);
	}

	private long findApplicationId(String applicationName) throws Exception {
		return findApplicationId(getUploadedApplications(), applicationName);
	}

	/**
	 * Scans the whole list and keeps the last match, so with duplicate names the later entry wins.
	 * An empty list or no match gives -1, and appName must not be null because equals is called on
	 * it.
	 */
	long findApplicationId(List<ApplicationDTO> apps, String appName) {
		long id = -1;
		for (ApplicationDTO app : apps) {
			if (appName.equals(app.getName()))
				id = app.getId();
		}
		return id;
	}
	
	public OperationResponseWithId createApplication(ApplicationInfo appInfo) throws Exception {


		// Builds a multipart form with the region converted to server form, e.g. "us-east" becomes
		// "US_EAST". The WAR is sent as the single web app at index 0, with expansion forced on.
		PostMethod post = new PostMethod(makeFullUrl("application.json"));
		Part[] parts = {
				new StringPart("applicationName", appInfo.getApplicationName()),
				new StringPart("schemaName", appInfo.getSchemaName()),
				new StringPart("dbUserId", appInfo.getDbUserId()),
				new StringPart("dbPassword", appInfo.getDbPassword()),
				new StringPart("jvmOptions", appInfo.getJvmOptions()),
				new StringPart("expandWars", "true"),
				new StringPart("region", regionValueFromName(appInfo.getRegion())),
				new StringPart("webApps[0].context", appInfo.getWebappContext()),
				new FilePart("webApps[0].warFile", appInfo.getWarFile())
		};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));

		CreateOrUpdateApplicationResponse response = parseOperationResponse(post.getResponseBodyAsString(), CreateOrUpdateApplicationResponse.class);
		// When the server omits the id, a second request lists all applications and takes the id
		// by name. That yields -1 if the new application is not listed.
		if (response.isIdUnspecified())  {
			response.setId(findApplicationId(appInfo.getApplicationName()));
		}
		return response;
	}


	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#updateApplication(long, net.obvirix.client.dto.ApplicationInfo)
	 */
	@Override
	public OperationResponseWithId updateApplication(long id, ApplicationInfo appInfo) throws Exception {
		// Sends the same form as createApplication plus the id field. The parsed response is
		// returned as it is, with no id recovery.
		PostMethod post = new PostMethod(makeFullUrl("updateapplication.json"));
		Part[] parts = {
				new StringPart("id", String.valueOf(id)),
				new StringPart("applicationName", appInfo.getApplicationName()),
				new StringPart("schemaName", appInfo.getSchemaName()),
				new StringPart("dbUserId", appInfo.getDbUserId()),
				new StringPart("dbPassword", appInfo.getDbPassword()),
				new StringPart("jvmOptions", appInfo.getJvmOptions()),
				new StringPart("expandWars", "true"),
				new StringPart("region", regionValueFromName(appInfo.getRegion())),
				new StringPart("webApps[0].context", appInfo.getWebappContext()),
				new FilePart("webApps[0].warFile", appInfo.getWarFile())
		};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));

		return parseOperationResponse(post.getResponseBodyAsString(), CreateOrUpdateApplicationResponse.class);
	}

	
	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#getUploadedApplications()
	 */
	@Override
	public List<ApplicationDTO> getUploadedApplications() throws Exception {

		String url = "applications.json";
		GetMethod get = new GetMethod(makeFullUrl(url));
		checkStatus(aClient.executeMethod(get));
		String responseBody = get.getResponseBodyAsString();
		return jsonToAppList(responseBody);
	}

	private String makeFullUrl(String url) {
		// Example: host h, port 8443, SSL, context cfapp and the default prefix give the pieces
		// "https", "h", ":8443", "cfapp", "/ajax/" and the endpoint. They are joined with "://"
		// after the scheme and "/" before the context. On port 443 the ":8443" piece is empty.
		String fullUrl = String.format("%s://%s%s/%s%s%s", makeHttp(), host, makePort(), context, urlPrefix, url);
		logger.debug("Full url : " + fullUrl);
		return fullUrl;
	}

	private String makeHttp() {
		if (useSsl)
			return "https";
		else
			return "http";
				
	}

	/**
	 * Leaves the port out only when it is the default for the scheme: 443 for HTTPS, 80 for HTTP.
	 * Otherwise it returns e.g. ":8080", so port 80 with SSL still yields ":80".
	 */
	private String makePort() {
		if (useSsl) {
			if (port == 443)
				return "";
		} else {
			if (port == 80)
				return "";
		}
		return ":" + port;
	}

	/**
	 * Expects a JSON object whose "items" array holds one object per application. appid must parse
	 * as an Integer and region must be a non-null string, or the cast or regionNameFromValue
	 * throws.
	 */
	List<ApplicationDTO> jsonToAppList(String jsonString) {
		List<ApplicationDTO> result = new ArrayList<ApplicationDTO>();
		JSONObject jo = (JSONObject) JSONSerializer.toJSON(removeJsonCommentAndTextArea(jsonString));
		// With no root class the conversion yields DynaBeans, so fields are read by their JSON
		// keys.
		DynaBean top = (DynaBean) JSONSerializer.toJava(jo);
		List<DynaBean> list = (List<DynaBean>) top.get("items");
		for (DynaBean b : list) {
			ApplicationDTO app = new ApplicationDTO();
			app.setId((Integer) b.get("appid"));
			app.setName((String)b.get("name"));
			app.setDeployed((String)b.get("deployed"));
			app.setRegion(regionNameFromValue((String)b.get("region")));
			result.add(app);
		}
		return result;
	}

	OperationResponse parseOperationResponse(String jsonString) {
		return parseOperationResponse(jsonString, OperationResponse.class);
	}
	
	/* The CloudFoundry server sometimes includes more information in the JSON
	 * than OperationResponse knows about.
	 */
	
	boolean hasProperty(Class type, String propertyName) {
		try {
			// Uses JavaBeans introspection, so a name counts only if the class exposes it as a
			// bean property. An introspection failure is rethrown unchecked.
			BeanInfo beanInfo = Introspector.getBeanInfo(type);
			for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
				if (pd.getName().equals(propertyName))
					return true;
			}
			return false;
		} catch (IntrospectionException e) {
			throw new UnsupportedOperationException(e);
		} 
	}
	
	@SuppressWarnings("unchecked")
	<T> T parseOperationResponse(String jsonString, Class<? extends T> responseClass) {
		logger.debug("Parsing response: " + jsonString);
		JsonConfig jsonConfig = new JsonConfig();
		jsonConfig.setRootClass(responseClass);
		// Objects inside an "instances" array are built as InstanceDetails instead of generic
		// beans.
		jsonConfig.setClassMap(Collections.<String, Class>singletonMap("instances", InstanceDetails.class));
		jsonConfig.setJavaPropertyFilter(new PropertyFilter() {
			
			@Override
			public boolean apply(Object source, String name, Object value) {
				// Returning true filters the key out, so JSON keys the target bean has no property
				// for are skipped during conversion.
				return !hasProperty(source.getClass(), name);
			}
		});
		JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(removeJsonCommentAndTextArea(jsonString));
		return (T) JSONSerializer.toJava(jsonObject, jsonConfig);
	}

	String removeJsonCommentAndTextArea(String s) {
		String result = s.trim().
		replaceAll("^\\/\\*", "").
		replaceAll("\\*\\/$", "").
		replaceFirst("^\\<html\\>\\<body\\>\\<textarea rows=\"\" cols=\"\"\\>", "").
		replaceFirst("<\\/textarea><\\/body><\\/html>$", "").
		replaceFirst("\\{\\}\\&\\&", "");
		logger.debug("After cleanup: " + result);
		return result;
	}

	/**
	 * Maps a region name to server form, e.g. "eu-west" to "EU_WEST". A null name throws
	 * NullPointerException.
	 */
	String regionValueFromName(String regionName) {
		return regionName.toUpperCase().replace('-', '_');
	}
	
	/**
	 * Reverses regionValueFromName, e.g. "EU_WEST" back to "eu-west".
	 */
	String regionNameFromValue(String regionValue) {
		return regionValue.toLowerCase().replace('_', '-');
	}
	
	@Override
	public Set<String> getKnownLibraries(Map<String, String> librariesInWarFile) {
		logger.debug("librariesInWarFile=" + librariesInWarFile);
		try {
			JSONObject request = new JSONObject();
			// Each library entry from the war file becomes a key of the request object, which is
			// sent as a plain-text JSON body.
			request.accumulateAll(librariesInWarFile);

			PostMethod post = new PostMethod(makeFullUrl("knownjars.json"));

			post.setRequestEntity(new StringRequestEntity(request.toString(), "text/plain", null));

			int status = aClient.executeMethod(post);
			// A 404 is treated as the endpoint not existing, and the empty set lets the caller
			// proceed with no known jars. Any other status but 200 throws.
			if (status == HttpStatus.SC_NOT_FOUND) {
				logger.info("Server appears to not support known jars");
				return Collections.emptySet();
			}

			checkStatus(status);

			String response = post.getResponseBodyAsString();

			JSONObject jo = JSONObject.fromObject(removeJsonCommentAndTextArea(response));
			// The response must hold a "knownJars" array, whose entries are gathered into a set
			// that drops duplicates.
			return new HashSet<String>(jo.getJSONArray("knownJars"));
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(e);
		} catch (IOException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Only 200 counts as success. Any other code, including other 2xx codes, becomes an
	 * UnsupportedOperationException that carries the status.
	 */
	private void checkStatus(int status) {
		if (status != HttpStatus.SC_OK) 
			throw new UnsupportedOperationException("Got a status of " + status);
	}
	
	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#deployApplication(net.obvirix.client.dto.DeploymentInfo)
	 */
	@Override
	public DeployApplicationResponse deployApplication(DeploymentInfo deploymentInfo) throws Exception {
		PostMethod post = new PostMethod(makeFullUrl("cluster.json"));
		// databaseStorageType is always LOCAL. The region is sent as given, without the
		// regionValueFromName conversion the application forms use.
		Part[] parts = {
				new StringPart("clusterName", deploymentInfo.getDeploymentName()),
				new StringPart("webApplicationId", Long.toString(deploymentInfo.getApplicationId())),
				new StringPart("databaseStorageType", "LOCAL"),
				new StringPart("clusterSpec.jvmOptions", deploymentInfo.getJvmOptions()),
				new StringPart("clusterSpec.appServerClass", deploymentInfo.getAppServerClass()),
				new StringPart("clusterRegion", deploymentInfo.getRegion())
		};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));

		DeployApplicationResponse response = parseOperationResponse(post.getResponseBodyAsString(), DeployApplicationResponse.class);
		// As in createApplication, a missing id is recovered by listing deployments and matching
		// the name, which gives -1 if it is absent.
		if (response.isIdUnspecified())  {
			response.setId(findDeploymentId(deploymentInfo.getDeploymentName()));
		}
		return response;
	}

	private long findDeploymentId(String deploymentName) throws Exception {
		// Keeps the last deployment whose name matches, so duplicate names resolve to the later
		// entry.
		long id = -1;
		for (DeploymentDto deployment : getDeployments()) {
			if (deploymentName.equals(deployment.getName()))
				id = deployment.getId();
		}
		return id;
	}

	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#getDeployments()
	 */
	@Override
	public List<DeploymentDto> getDeployments() throws Exception {

		String url = "clusters.json";
		GetMethod get = new GetMethod(makeFullUrl(url));
		checkStatus(aClient.executeMethod(get));
		String responseBody = get.getResponseBodyAsString();
		return jsonToDeploymentList(responseBody);

	}

	/**
	 * Uses the same "items" layout as jsonToAppList. clusterid and applicationId must parse as
	 * Integers, and region is not read here.
	 */
	List<DeploymentDto> jsonToDeploymentList(String jsonString) {
		List<DeploymentDto> result = new ArrayList<DeploymentDto>();
		JSONObject jo = (JSONObject) JSONSerializer.toJSON(removeJsonCommentAndTextArea(jsonString));
		DynaBean top = (DynaBean) JSONSerializer.toJava(jo);
		List<DynaBean> list = (List<DynaBean>) top.get("items");
		for (DynaBean b : list) {
			DeploymentDto deployment = new DeploymentDto();
			deployment.setId((Integer) b.get("clusterid"));
			deployment.setName((String) b.get("name"));
			deployment.setApplicationName((String) b.get("applicationName"));
			deployment.setApplicationId((Integer) b.get("applicationId"));
			deployment.setState((String) b.get("state"));
			deployment.setHealth((String) b.get("health"));
			result.add(deployment);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#redeploy(long)
	 */
	@Override
	public void redeploy(long deploymentId) throws Exception {
		PostMethod post = new PostMethod(makeFullUrl("redeploy.json"));
		// The deployment id travels as the form field clusterId, the same field stopDeployment and
		// deleteDeployment use.
		Part[] parts = {
				new StringPart("clusterId", Long.toString(deploymentId)),
			};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));
	}


	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#stopDeployment(long)
	 */
	@Override
	public void stopDeployment(long deploymentId) throws Exception {
		PostMethod post = new PostMethod(makeFullUrl("stopcluster.json"));
		Part[] parts = {
				new StringPart("clusterId", Long.toString(deploymentId)),
			};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));
	}

	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#getApplicationDetails(long)
	 */
	@Override
	public ApplicationDetailsDto getApplicationDetails(long applicationId) throws Exception {
		String url = "application.json";
		GetMethod get = new GetMethod(makeFullUrl(url));
		// The id is sent as a query parameter, not a form field.
		get.setQueryString(new NameValuePair[] {new NameValuePair("id", Long.toString(applicationId))});
		checkStatus(aClient.executeMethod(get));
		String responseBody = get.getResponseBodyAsString();
		ApplicationDetailsDto result = parseOperationResponse(responseBody, ApplicationDetailsDto.class);
		// When the details carry no deployable value, one more request lists all applications to
		// fill it in. It stays null if the id is not listed.
		if (result.getDeployable() == null)
			result.setDeployable(getAppDeployable(applicationId));
		return result;
	}

	private String getAppDeployable(long applicationId) throws Exception {
		logger.warn("Retrieving deployable status for application: " + applicationId);
		List<ApplicationDTO> apps = getUploadedApplications();
		for (ApplicationDTO app : apps) {
			if (app.getId() == applicationId)
				return app.getDeployed();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see net.obvirix.client.ICloudFoundryClient#getDeploymentDetails(long)
	 */
	@Override
	public  DeploymentDetailsDto getDeploymentDetails(long deploymentId) throws Exception {
		String url = "cluster.json";
		GetMethod get = new GetMethod(makeFullUrl(url));
		// The deployment id goes in the query string as clusterId.
		get.setQueryString(new NameValuePair[] {new NameValuePair("clusterId", Long.toString(deploymentId))});
		checkStatus(aClient.executeMethod(get));
		String responseBody = get.getResponseBodyAsString();
		return parseOperationResponse(responseBody, DeploymentDetailsDto.class);
	}

	/**
	 * Not declared in ICloudFoundryClient, so callers that hold only the interface cannot reach
	 * it. It declares IOException, not Exception.
	 */
	public void deleteDeployment(long deploymentId) throws HttpException, IOException {
		PostMethod post = new PostMethod(makeFullUrl("deletecluster.json"));
		Part[] parts = {
				new StringPart("clusterId", Long.toString(deploymentId)),
			};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));
	}

	/**
	 * Also outside the interface. The application id is posted as the form field id.
	 */
	public void deleteApplication(long appId) throws Exception {
		PostMethod post = new PostMethod(makeFullUrl("deleteapplication.json"));
		Part[] parts = {
				new StringPart("id", Long.toString(appId)),
		};
		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		checkStatus(aClient.executeMethod(post));
	}
}
