/*
 * Holds the settings for one application: name, database schema and credentials, JVM options,
 * region, web context and WAR file. Instances are made only through the nested builder, which
 * newApplicationInfo starts with the name; each with method fills fields and returns the same
 * builder for chaining, and build hands back the object. Unset strings read as "" while the WAR
 * file stays null until withWebApp or setWarFile sets it.
 */
package net.obvirix.client.dto;

import java.io.File;

public class ApplicationInfo {

	/**
	 * Strings start empty so getters return "" rather than null for anything the builder never
	 * set.
	 */
	String applicationName = "";
	String schemaName = "";
	String dbUserId = "";
	String dbPassword = "";
	String jvmOptions = "";
	String region = "";
	String webappContext ="";

	File warFile;

	/**
	 * Private so objects come only from newApplicationInfo and its builder.
	 */
	private ApplicationInfo() {
	}

	public static ApplicationInfoBuilder newApplicationInfo(String appName) {
		return new ApplicationInfoBuilder(appName);
	}

	public String getApplicationName() {
		return applicationName;
	}

	void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getSchemaName() {
		return schemaName;
	}

	void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getDbUserId() {
		return dbUserId;
	}

	void setDbUserId(String dbUsername) {
		this.dbUserId = dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getJvmOptions() {
		return jvmOptions;
	}

	void setJvmOptions(String jvmOptions) {
		this.jvmOptions = jvmOptions;
	}

	public String getRegion() {
		return region;
	}

	void setRegion(String region) {
		this.region = region;
	}

	public String getWebappContext() {
		return webappContext;
	}

	void setWebappContext(String webappContext) {
		this.webappContext = webappContext;
	}

	public File getWarFile() {
		return warFile;
	}

	/**
	 * The only public setter, so the WAR file can still be replaced after build.
	 */
	public void setWarFile(File warFile) {
		this.warFile = warFile;
	}


	public static class ApplicationInfoBuilder {

		/**
		 * One object per builder; build returns this same object every time, so builder calls made
		 * after build still change it.
		 */
		private ApplicationInfo appInfo = new ApplicationInfo();

			ApplicationInfoBuilder(String appName) {
				appInfo.setApplicationName(appName);
			}

			public  ApplicationInfoBuilder withJvmOptions(String jvmOptions) {
				appInfo.setJvmOptions(jvmOptions);
				return this;
			}

			public ApplicationInfoBuilder withRegion(String region) {
				appInfo.setRegion(region);
				return this;
			}
			public ApplicationInfoBuilder withWebApp(String webappContext, File warFile) {
				appInfo.setWebappContext(webappContext);
				appInfo.setWarFile(warFile);
				return this;
			}

			/**
			 * Sets schema, user and password together; a second call overwrites all three.
			 */
			public ApplicationInfoBuilder withDBSchema(String schemaName, String dbUsername, String dbPassword) {
				appInfo.setSchemaName(schemaName);
				appInfo.setDbUserId(dbUsername);
				appInfo.setDbPassword(dbPassword);
				return this;
			}

			public ApplicationInfo build() {
				return appInfo;
			}
		};

}
