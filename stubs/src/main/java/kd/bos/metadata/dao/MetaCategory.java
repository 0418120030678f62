/* Stand-in of the platform host: which metadata of a page to read. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
