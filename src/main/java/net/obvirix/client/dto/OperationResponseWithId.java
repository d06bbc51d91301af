package net.obvirix.client.dto;

/**
 * An answer that may carry the id of what the operation created or changed.
 */
public class OperationResponseWithId extends OperationResponse {

	/**
	 * Stays null when the server's answer carried no id.
	 */
	private Long id;

	public long getId() {
		return id == null ? -1 : id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public boolean isIdUnspecified() {
		return id == null;
	}

}
