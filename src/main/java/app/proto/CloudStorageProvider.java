/*
 * Enumerates S3, GCP, AZURE and ALIOSS, with OUTPUT_NOT_SET as the last constant.
 */
package app.proto;

public enum CloudStorageProvider {
    S3,
    GCP,
    AZURE,
    ALIOSS,
    OUTPUT_NOT_SET
}
