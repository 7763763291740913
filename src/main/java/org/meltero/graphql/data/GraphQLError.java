/*
 * Holds named GraphQL error kinds as an enum with a single constant.
 */
package org.meltero.graphql.data;

public enum GraphQLError {
    MISSING_PAGINATION_BOUNDARIES
}
