// Stand-in for the entity engine's GenericEntityException: reading stored rows failed.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
}
