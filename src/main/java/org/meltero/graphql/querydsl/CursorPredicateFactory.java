/*
 * Turns a connection cursor into Querydsl keyset predicates, and builds such cursors from result
 * nodes. encode reads the node's value for each resolvable sort property, following nested
 * segments, and converts it to a string. after and before reverse this: they convert each string
 * back to the property's type and combine comparisons over the sort orders. Sort properties that
 * do not resolve against the domain type are skipped in both directions. Property paths become
 * Querydsl expressions by reading the public fields of the entity path that the resolver creates.
 */
package org.meltero.graphql.querydsl;

import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.types.ConstantImpl;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Ops;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.meltero.data.querydsl.CursorEncoder;
import org.meltero.graphql.data.ConnectionCursor;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.FatalBeanException;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.Property;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.data.annotation.Id;
import org.springframework.data.domain.Sort;
import org.springframework.data.mapping.PropertyPath;
import org.springframework.data.mapping.PropertyReferenceException;
import org.springframework.data.querydsl.EntityPathResolver;
import org.springframework.data.util.ReflectionUtils;
import org.springframework.data.util.TypeInformation;
import org.springframework.lang.Nullable;

/**
 * QueryDsl specific predication creation for maintaining a cursor.
 */
public class CursorPredicateFactory implements CursorEncoder {

    /**
     * Converts cursor strings to property types when building predicates, and property values to
     * strings in encode.
     */
    private final ConversionService conversionService;
    /**
     * Supplies the root Querydsl entity path for a domain type; reifyPath walks its fields from
     * there.
     */
    private final EntityPathResolver resolver;

    public CursorPredicateFactory(ConversionService conversionService, EntityPathResolver resolver) {
        this.conversionService = conversionService;
        this.resolver = resolver;
    }

    /**
     * Create an {@code after} predicate from the given {@link ConnectionCursor} and {@link Sort}.
     *
     * @param information type information.
     * @param cursor      may be {@literal null}.
     * @param sort        must not be {@literal null}.
     * @return predicate selecting elements after {@code cursor}.
     */
    @Nullable
    public Predicate after(TypeInformation<?> information, @Nullable ConnectionCursor cursor, Sort sort) {
        return predicate(information, cursor, sort, true);
    }

    /**
     * Create a {@code before} predicate from the given {@link ConnectionCursor} and {@link Sort}.
     *
     * @param information type information.
     * @param position    may be {@literal null}.
     * @param sort        must not be {@literal null}.
     * @return predicate selecting elements before {@code position}.
     */
    @Nullable
    public Predicate before(TypeInformation<?> information, @Nullable ConnectionCursor position, Sort sort) {
        return predicate(information, position, sort, false);
    }

    /**
     * Builds a lexicographic keyset condition. For orders o1..on and cursor values v1..vn it ORs
     * (o1 op v1), (o1 = v1 and o2 op v2), and so on, where op is LT when forward equals descending
     * and GT otherwise. For example, after with lastName ASC, id ASC and cursor [Smith, 5] gives
     * lastName > Smith or (lastName = Smith and id > 5). Returns null when no cursor is given or
     * no constraint was added, since an empty BooleanBuilder has no value.
     */
    @Nullable
    private Predicate predicate(TypeInformation<?> information, @Nullable ConnectionCursor position, Sort sort,
                                boolean forward) {

        BooleanBuilder builder = new BooleanBuilder();
        if (position == null) {
            return builder.getValue();
        }

        List<String> values = position.getItems();

        int i = 0;
        BooleanBuilder nested = new BooleanBuilder();

        for (Sort.Order order : sort) {

            String property = order.getProperty();
            Sort.Direction direction = order.getDirection();

            // Unresolvable sort properties are skipped without consuming a cursor entry, so i
            // counts only resolved properties; encode also skips unresolvable properties.
            PropertyPath propertyPath = getPropertyPath(property, information);
            if (propertyPath == null) {
                continue;
            }
            // A cursor with fewer entries than resolved sort properties cannot be matched and is
            // rejected.
            if (values.size() <= i) {
                throw new IllegalStateException(String.format("'%s' does not appear to be a valid cursor", position));
            }
            // Cursor entries do not need to include a value, e.g. when resuming from a field whose value is null.
            String entryValue = values.get(i);
            // A null entry stays null here and is handled as a missing value by invokeBinding.
            Object value = convertToPropertyPathSpecificType(entryValue, propertyPath);
            // Before with descending order, like after with ascending order, yields GT.
            Optional<Predicate> constraint = invokeBinding(propertyPath, value, forward == direction.isDescending() ? Ops.LT : Ops.GT);

            if (constraint.isPresent()) {
                // Copying nested keeps the shared prefix of earlier equalities unchanged while
                // this property's strict comparison is added to the new branch.
                builder.or(new BooleanBuilder(nested).and(constraint.get()));
            }

            // Later properties only decide the order when all earlier ones are equal, so this
            // equality joins the prefix for the following branches.
            Optional<Predicate> equality = invokeBinding(propertyPath, value, Ops.EQ);
            if (equality.isPresent()) {
                nested = new BooleanBuilder(nested).and(equality.get());
            }

            i++;
        }

        return builder.getValue();
    }

    /**
     * Resolves the Querydsl expression for the path and applies the operator against the value.
     * Paths that are not a SimpleExpression cause an IllegalArgumentException.
     */
    Optional<Predicate> invokeBinding(PropertyPath propertyPath, Object object, Ops operator) {

        Path<?> path = reifyPath(resolver, propertyPath, null);

        if (path instanceof SimpleExpression) {

            SimpleExpression<Object> expression = (SimpleExpression<Object>) path;

            // a missing value sorts below all others: nothing is less than it, and all that has one is greater
            if (object == null) {
                return operator == Ops.LT ? Optional.empty()
                        : Optional.of(operator == Ops.GT ? expression.isNotNull() : expression.isNull());
            }
            Predicate constraint = Expressions.booleanOperation(operator, expression, ConstantImpl.create(object));
            // Under LT a non-null bound also admits nulls, since nulls sort below any value.
            return Optional.of(operator == Ops.LT ? expression.isNull().or(constraint) : constraint);
        }

        throw new IllegalArgumentException(String.format("Cannot create cursor predicate for path '%s' with type '%s'.",
                path, path.getMetadata().getPathType()));
    }

    /**
     * 从对象属性，转成 Cursor
     */
    @Override
    public ConnectionCursor encode(TypeInformation<?> informationForDomainType, Sort sortWithId, Object node) {
        // Collects one string per resolvable sort property that has a getter, in sort order;
        // predicate consumes this list by index.
        List<String> value = new ArrayList<>();
        for (Sort.Order order : sortWithId) {
            String property = order.getProperty();
            PropertyPath propertyPath = getPropertyPath(property, informationForDomainType);
            if (propertyPath == null) {
                continue;
            }
            String segment = propertyPath.getLeafProperty().getSegment();
            TypeDescriptor targetType = getTargetTypeDescriptor(propertyPath);
            PropertyDescriptor propertyDescriptor = BeanUtils.getPropertyDescriptor(
                    propertyPath.getLeafProperty().getOwningType().getType(), segment);
            if (propertyDescriptor != null) {
                Method readMethod = propertyDescriptor.getReadMethod();
                if (readMethod != null) {
                    String cursorValue = null;
                    try {
                        // The getter may be declared on a non-public class, so it is made
                        // accessible before being invoked reflectively.
                        if (!Modifier.isPublic(readMethod.getDeclaringClass().getModifiers())) {
                            readMethod.setAccessible(true);
                        }
                        // a nested property is read from its parent's value; it is null where a parent is missing
                        Object owner = node;
                        // Walks every segment but the last. For address.city it reads
                        // node.address, then the getter below reads city from it.
                        for (PropertyPath parent = propertyPath; owner != null && parent.hasNext(); parent = parent.next()) {
                            owner = new BeanWrapperImpl(owner).getPropertyValue(parent.getSegment());
                        }
                        Object propertyValue = owner == null ? null : readMethod.invoke(owner);
                        // Converts using the property's declared type as the source type; a null
                        // property value is passed on to conversion as null.
                        cursorValue = (String) conversionService.convert(propertyValue, targetType, TypeDescriptor.valueOf(String.class));
                    } catch (Exception ex) {
                        // Any failure, from reflection or from conversion, is wrapped with the
                        // getter's name.
                        throw new FatalBeanException("Could not create Cursor from property '" + readMethod
                                .getName() + "'", ex);
                    }
                    value.add(cursorValue);

                }
            }
        }
        return new ConnectionCursor(value);

    }

    /**
     * Walks the Querydsl entity path by its public fields. For address.city on a Person, it takes
     * the resolver's path for Person, reads its address field, then reads that path's city field.
     * findRequiredField throws when a segment has no matching field.
     */
    private static Path<?> reifyPath(EntityPathResolver resolver, PropertyPath upChain, @Nullable Path<?> parent) {

        Path<?> entityPath = parent == null ? resolver.createPath(upChain.getOwningType().getType()) : parent;
        Field field = ReflectionUtils.findRequiredField(entityPath.getClass(), upChain.getSegment());
        Object value = org.springframework.util.ReflectionUtils.getField(field, entityPath);
        PropertyPath next = upChain.next();

        if (next != null) {
            return reifyPath(resolver, next, (Path<?>) value);
        }

        return (Path<?>) value;
    }

    @Nullable
    PropertyPath getPropertyPath(String property, TypeInformation<?> domainType) {
        try {
            // Unknown properties yield null instead of an exception, so callers skip such sort
            // orders.
            return PropertyPath.from(property, domainType);
        } catch (PropertyReferenceException e) {
            return null;
        }
    }

    /**
     * Turns a cursor string into a value of the leaf property's type. It returns the string
     * unchanged when the ConversionService cannot convert from String.
     */
    private Object convertToPropertyPathSpecificType(String source, PropertyPath path) {

        Class<?> targetType = path.getLeafType();

        // Only the first segment's field on the owning type is checked for an Id meta-annotation;
        // when present, the convertibility check uses ObjectId.
        Field field = org.springframework.util.ReflectionUtils.findField(path.getOwningType().getType(), path.getSegment());

        if (field != null) {
            if (AnnotatedElementUtils.hasMetaAnnotationTypes(field, Id.class)) {
                targetType = ObjectId.class;
            }
        }

        if (source == null) {
            return null;
        }

        // The convertibility test uses targetType, but the conversion itself targets the leaf
        // property's descriptor.
        return conversionService.canConvert(String.class, targetType) ? conversionService.convert(source,
                TypeDescriptor.forObject(source), getTargetTypeDescriptor(path)) : source;
    }

    /**
     * Describes the leaf property's type. It prefers the bean property built from its getter and
     * setter, and falls back to a declared field, which must exist.
     */
    private static TypeDescriptor getTargetTypeDescriptor(PropertyPath propertyPath) {
        Class<?> owningType = propertyPath.getLeafProperty().getOwningType().getType();
        String name = propertyPath.getLeafProperty().getSegment();
        PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(owningType, name);
        TypeDescriptor currentTypeDescriptor = descriptor == null
                ? TypeDescriptor.nested(ReflectionUtils.findRequiredField(owningType, name), 0)
                : TypeDescriptor.nested(new Property(owningType, descriptor.getReadMethod(), descriptor.getWriteMethod(), name), 0);

        if (currentTypeDescriptor == null) {
            throw new IllegalStateException(String.format("Could not obtain TypeDesciptor for PathInformation %s!", propertyPath));
        }

        return currentTypeDescriptor;
    }


}
