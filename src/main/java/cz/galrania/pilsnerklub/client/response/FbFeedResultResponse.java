/*
 * Adds nothing to Response; Error and Url handling is inherited.
 */
package cz.galrania.pilsnerklub.client.response;

public class FbFeedResultResponse extends Response {
}
