/*
 * Has the same constants as CloudStorageProvider, but the two enums' values are not
 * interchangeable.
 */
package app.proto;

public enum StorageProvider {
    S3,
    GCP,
    AZURE,
    ALIOSS,
    OUTPUT_NOT_SET
}
