/*
 * Empty Response subclass; isError and getUrl behave as in Response.
 */
package cz.galrania.pilsnerklub.client.response;

public class LocationResponse extends Response {
}
