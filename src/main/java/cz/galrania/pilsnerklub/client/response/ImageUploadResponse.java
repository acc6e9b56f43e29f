/*
 * Response subclass without members; all parsing comes from Response.
 */
package cz.galrania.pilsnerklub.client.response;

public class ImageUploadResponse extends Response {
}
