package net.obvirix.client.dto;

/**
 * Base type of the parsed answers. JSON keys without a matching property here are dropped.
 */
public class OperationResponse {

}
