/*
 * Builds Spring Data MongoDB repositories through a customised repository factory. For a
 * repository interface that extends GraphqlQuerydslPredicateExecutor, the factory appends a
 * GraphqlQuerydslMongoPredicateExecutor as an implemented fragment, so that executor serves those
 * interface methods. The cursor predicate factory and the cursor encoder arrive through autowired
 * setters. The factory reads them from this bean's fields only when it assembles fragments, so
 * both must be set before any repository is created, and each executor receives whatever the
 * fields hold at that moment.
 */
package org.meltero.graphql.querydsl;

import java.io.Serializable;

import org.meltero.data.querydsl.CursorEncoder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.data.mapping.context.MappingContext;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.mapping.MongoPersistentEntity;
import org.springframework.data.mongodb.core.mapping.MongoPersistentProperty;
import org.springframework.data.mongodb.repository.query.MongoEntityInformation;
import org.springframework.data.mongodb.repository.support.MappingMongoEntityInformation;
import org.springframework.data.mongodb.repository.support.MongoRepositoryFactory;
import org.springframework.data.mongodb.repository.support.MongoRepositoryFactoryBean;
import org.springframework.data.querydsl.QuerydslUtils;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryComposition;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.data.repository.core.support.RepositoryFragment;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

public class CustomMongoRepositoryFactoryBean<T extends Repository<S, ID>, S, ID extends Serializable>
        extends MongoRepositoryFactoryBean<T, S, ID> {

    /**
     * Handed to each executor fragment to turn after/before cursors into query predicates.
     */
    private CursorPredicateFactory cursorPredicateFactory;

    private CursorEncoder cursorEncoder;

    public CustomMongoRepositoryFactoryBean(Class<? extends T> repositoryInterface) {
        super(repositoryInterface);
    }

    @Autowired
    public void setCursorPredicateFactory(CursorPredicateFactory cursorPredicateFactory) {
        this.cursorPredicateFactory = cursorPredicateFactory;
    }

    @Autowired
    public void setCursorEncoder(CursorEncoder cursorEncoder) {
        this.cursorEncoder = cursorEncoder;
    }

    @Override
    @NonNull
    protected RepositoryFactorySupport createRepositoryFactory() {
        return super.createRepositoryFactory();
    }

    /**
     * @see MongoRepositoryFactoryBean#getFactoryInstance(MongoOperations)
     */
    @NonNull
    protected RepositoryFactorySupport getFactoryInstance(@NonNull MongoOperations operations) {
        // Read once from the converter of the operations and shared by every getEntityInformation
        // call of the factory below.
        MappingContext<? extends MongoPersistentEntity<?>, MongoPersistentProperty> mappingContext = operations
                .getConverter().getMappingContext();

        return new MongoRepositoryFactory(operations) {

            // Builds entity information from the mapped persistent entity. The code below uses it
            // to construct the executor fragment with its domain type and id type.
            public <T, ID> MongoEntityInformation<T, ID> getEntityInformation(
                    Class<T> domainClass, @Nullable RepositoryMetadata metadata) {

                // The Required variant throws instead of returning null when no persistent entity
                // is available for the class.
                MongoPersistentEntity<T> entity = (MongoPersistentEntity<T>) mappingContext.getRequiredPersistentEntity(domainClass);
                // Without repository metadata, no id type is passed on.
                Class<ID> idType = metadata != null ? (Class<ID>) metadata.getIdType() : null;
                return new MappingMongoEntityInformation<>(entity, idType);
            }

            @NonNull
            @Override
            protected RepositoryComposition.RepositoryFragments getRepositoryFragments(@NonNull RepositoryMetadata metadata) {
                RepositoryComposition.RepositoryFragments fragments = super.getRepositoryFragments(metadata);
                // Querydsl must be on the classpath and the repository interface must extend
                // GraphqlQuerydslPredicateExecutor. Otherwise the default fragments are returned
                // untouched.
                boolean isGraphqlMongoQueryDslRepository = QuerydslUtils.QUERY_DSL_PRESENT
                        && GraphqlQuerydslPredicateExecutor.class.isAssignableFrom(metadata.getRepositoryInterface());

                if (isGraphqlMongoQueryDslRepository) {
                    // Reactive repositories are rejected outright, because the executor runs its
                    // queries through the blocking MongoOperations.
                    if (metadata.isReactiveRepository()) {
                        throw new InvalidDataAccessApiUsageException(
                                "Cannot combine Querydsl and reactive repository support in a single interface");
                    }
                    MongoEntityInformation<?, Serializable> entityInformation = getEntityInformation(
                            metadata.getDomainType(), metadata);
                    // instantiateClass picks the executor constructor that takes entity
                    // information, operations, predicate factory and encoder, and the resulting
                    // fragment is appended after the default ones.
                    fragments = fragments.append(RepositoryFragment.implemented(instantiateClass(
                            GraphqlQuerydslMongoPredicateExecutor.class,
                            entityInformation, operations, cursorPredicateFactory, cursorEncoder)));
                }
                return fragments;
            }
        };
    }

}
