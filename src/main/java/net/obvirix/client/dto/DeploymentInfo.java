/*
 * Mutable settings for deploying an application identified by a numeric id: deployment name, JVM
 * options, region and app server class name. JVM options start empty, and region and server class
 * start with fixed defaults. The server class has a getter but no setter, so it always keeps its
 * initial value.
 */
package net.obvirix.client.dto;

public class DeploymentInfo {

	private String deploymentName;
	private long applicationId;
	private String jvmOptions = "";
	private String region = "US_EAST_1";
	private String appServerClass = "net.obvirix.ec2deployer.applications.TcServer";


	public String getDeploymentName() {
		return deploymentName;
	}
	public void setDeploymentName(String deploymentName) {
		this.deploymentName = deploymentName;
	}
	public long getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(long applicationId) {
		this.applicationId = applicationId;
	}
	public String getJvmOptions() {
		return jvmOptions;
	}
	public void setJvmOptions(String jvmOptions) {
		this.jvmOptions = jvmOptions;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getAppServerClass() {
		return appServerClass;
	}

}
