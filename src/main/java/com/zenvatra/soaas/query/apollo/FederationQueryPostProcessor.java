package com.zenvatra.soaas.query.apollo;

import com.zenvatra.graphql.parser.OperationPostProcessor;
import com.zenvatra.licensecheck.GraphQlExtendedFeatures;
import com.zenvatra.licensecheck.LicenseCheckUtil;
import com.zenvatra.models.Operation;
import com.zenvatra.models.PropertyShape;
import com.zenvatra.models.Selectable;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.Shapes;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.extensions.Order;
import com.zenvatra.models.query.Query;
import com.zenvatra.rbac.SecurityContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Restricts federated {@code _entities} queries to the requested types and groups selections that are
 * repeated across inline fragments into a single selection defined on their common parent type.
 * <p/>
 * Selections are grouped when their name, alias and sub-selections are equal. A group is replaced by
 * one selection on the common parent only if the parent defines the field and no child overrides it with
 * a different rdf:Property. Outside of federated queries, the group must also cover all of the concrete
 * subtypes of the common parent.
 */
@Order(100)
public class FederationQueryPostProcessor implements OperationPostProcessor {
    @Override
    public void postProcess(Operation operation, SecurityContext securityContext) {
        SomlSchema schema = operation.getSchema();
        boolean isEntitiesQuery = isFederatedQuery(operation);

        if (isEntitiesQuery) {
            // The license check runs before any representation is read, so an unlicensed _entities
            // query fails before its arguments are validated.
            LicenseCheckUtil.requireGraphQlExtendedLicense(
                    new GraphQlExtendedFeatures[]{GraphQlExtendedFeatures.GRAPH_QL_FEDERATION});
            Set<Shape> distinctTypes = findTypesOfRequestedObjects(operation, schema);
            // Grouping is skipped as well, so the operation ends with an empty selection list.
            if (distinctTypes.isEmpty()) {
                // None of the representations' types could be resolved
                operation.getSelections().clear();
                return;
            }
            removeUnreachableInlineFragments(operation, distinctTypes);
            // The cast holds because isFederatedQuery accepts only Query instances.
            setRestrictiveQueryReturnType((Query) operation, schema, distinctTypes);
        }
        groupInlineFragments(operation, schema, isEntitiesQuery);
    }

    private void groupInlineFragments(Selectable selectable, SomlSchema schema, boolean isEntitiesQuery) {
        if (selectable.getSelections() == null || selectable.getSelections().isEmpty()) {
            return;
        }

        // Group all of the new selections by [name + subselections + alias] in selection groups
        Map<Integer, List<Selection>> subSelectionMap = new LinkedHashMap<>();
        selectable.getSelections().stream()
                .filter(Selectable::isRequestedByUser)
                .forEach(subSel -> {
                    // Selections with equal name, alias and sub-selections give the same key and
                    // land in one group. Only user-requested selections are keyed, so the others
                    // are never merged.
                    int hash = Objects.hash(subSel.getName(), subSel.getAlias(), subSel.getSelections());
                    subSelectionMap.computeIfAbsent(hash, key -> new LinkedList<>()).add((Selection) subSel);
                });

        // If at least one of the selection groups has a number of selections which is higher than 1, it means we can
        // optimize it. Otherwise, we need to do nothing.
        if (atLeastOneGroupShouldBeOptimized(subSelectionMap)) {
            // This comparator is used to keep the old order of property selections.
            Comparator<Selectable> orderComparator = new SelectionOrderComparator(selectable.getSelections());

            subSelectionMap.values().forEach(selGroup -> {
                if (selGroup.size() < 2) {
                    // Nothing to group for groups of size 1
                    return;
                }

                Set<Shape> fragments = selGroup.stream().map(Selection::getDefinedInType).collect(Collectors.toSet());
                Selection sampleSelection = selGroup.getFirst();

                // This is the class where all of the selections are unified to. Not the same as query return type.
                Shape commonParent = getCommonParentForField(fragments, sampleSelection.getName(), schema);
                // Null means the field cannot move to a common parent, so the group stays as
                // separate selections.
                if (commonParent == null) {
                    return; // Please remember that this is a forEach loop of a stream. Return is continue here.
                }

                Collection<Shape> commonParentSubtypes = schema.getObjects().getConcreteSubTypes(commonParent.getId());
                // Federated queries group on the common parent even when some of its concrete
                // subtypes are not selected.
                if (!isEntitiesQuery && !fragments.containsAll(commonParentSubtypes)) {
                    return; // Outside of federation, group only when all concrete subtypes are covered
                }

                // This runs while iterating subSelectionMap, not the selection list, so changing
                // the list here is allowed.
                replaceSelections(selectable, selGroup, sampleSelection, commonParent);
            });

            // List.sort is stable, so selections that share a first-seen name keep their earlier
            // relative order. The permutation before the sort makes that order follow
            // getDefinedIn. The one after re-sorts the fragment slots by getDefinedIn once the
            // sort has moved them, and leaves all other selections in place.
            permuteSelectablesList(selectable.getSelections());
            selectable.getSelections().sort(orderComparator);
            permuteSelectablesList(selectable.getSelections());
        }

        // Lastly, we recursively call this function for all of the subselections.
        selectable.getSelections().forEach(subSel -> groupInlineFragments(subSel, schema, isEntitiesQuery));
    }

    private void replaceSelections(Selectable selectable, List<Selection> selGroup, Selection sampleSelection, Shape commonParent) {
        sampleSelection.setDefinedIn(commonParent.getId());
        sampleSelection.setDefinedInType(commonParent);
        // The sample is itself in selGroup, so it is removed with the others and then appended at
        // the end. The comparator later moves it back to the first position of its name.
        selectable.getSelections().removeAll(selGroup);
        selectable.getSelections().add(sampleSelection);
    }

    private boolean atLeastOneGroupShouldBeOptimized(Map<Integer, List<Selection>> subSelectionMap) {
        // The identity -1 makes an empty map yield false. The result is true only when some group
        // holds two or more selections.
        return subSelectionMap.values().stream().map(List::size).reduce(-1, Math::max) > 1;
    }

    /**
     * If the common parent of the given types contains the field passed as parameter, and no child overrides it,
     * the selections of this field can be grouped in a single selection on the common parent.
     */
    private Shape getCommonParentForField(Set<Shape> children, String prop, SomlSchema schema) {
        Shape parentOffer = getMostRestrictiveCommonParent(children, schema);

        // Special fields are always grouped on the common parent.
        if (prop.equals("id") || prop.equals("__typename")) {
            return parentOffer;
        }

        if (!parentContainsField(parentOffer, prop)) {
            return null;
        }

        // If a child overwrites the property and we do the optimization, it would select the parent's
        // property, thus returning bad values. Therefore, in the presence of overridden properties, we don't
        // optimize.
        return (isPropOverwrittenInAnyChild(parentOffer, children, prop)) ? null : parentOffer;
    }

    private boolean parentContainsField(Shape commonParent, String prop) {
        return prop.equals("__typename") || commonParent.getProperty(prop).isPresent();
    }

    private boolean isPropOverwrittenInAnyChild(Shape commonParent, Set<Shape> childClasses, String prop) {
        // Reached only after parentContainsField has found the field, because id and __typename
        // return earlier, so this does not throw.
        PropertyShape parentProp = commonParent.getProperty(prop).orElseThrow(RuntimeException::new);
        for (Shape childClass : childClasses) {
            Optional<PropertyShape> childProp = childClass.getProperty(prop);
            // Overriding is judged by rdf:Property, not by name. A child that lacks the field, or
            // maps it to the same rdf:Property, does not block grouping.
            if (childProp.isPresent() && !parentProp.getRdfProperty().equals(childProp.get().getRdfProperty())) {
                return true;
            }
        }
        return false;
    }

    private void setRestrictiveQueryReturnType(Query operation, SomlSchema schema, Set<Shape> distinctTypes) {
        Shape parent = getMostRestrictiveCommonParent(distinctTypes, schema);
        operation.setReturnType(parent.getId());
        operation.setReturnTypeInstance(parent);
    }

    /**
     * Find the types of the requested objects from the {@code __typename} of the representations.
     * Types that are not found in the schema are skipped, so the result is empty if none can be resolved.
     */
    @NotNull
    private Set<Shape> findTypesOfRequestedObjects(Operation operation, SomlSchema schema) {
        List<Pair<String, String>> idTypePairs = Utils.getIdTypePair(operation.getArguments());
        Set<Shape> distinctTypes = new HashSet<>(); // Find the shapes that match the objects to be retrieved
        for (Pair<String, String> pair : idTypePairs) {
            String typeName = pair.getSecond();
            // Representations whose __typename is not a schema object are skipped instead of
            // failing.
            Shape shape = schema.getObjects().get(schema.getPrefixes().nameToShortIri(typeName));
            if (shape != null) {
                distinctTypes.add(shape);
            }
        }
        return distinctTypes;
    }

    private boolean isFederatedQuery(Operation operation) {
        return operation instanceof Query && "_entities".equals(operation.getName());
    }

    private Shape getMostRestrictiveCommonParent(Set<Shape> distinctTypes, final SomlSchema schema) {
        // A single type is its own common parent, so no hierarchy lookup is needed.
        if (distinctTypes.size() == 1) {
            return distinctTypes.iterator().next();
        }

        // If there are multiple types (i.e. users want to retrieve different object types), we need to find the
        // most restrictive common parent. This is not necessarily the root.

        // Based on the hierarchy search if there is a class that contains the found commonParent and all of the
        // direct types
        List<Shape> hierarchy = new ArrayList<>(schema.getObjects().getHierarchy(distinctTypes.iterator().next().getId()));
        Collections.reverse(hierarchy);
        for (Shape shape : hierarchy) {
            Collection<Shape> shapeWithChildren = schema.getObjects().getConcreteSubTypes(shape.getId());
            shapeWithChildren.add(shape);
            if (shapeWithChildren.containsAll(distinctTypes)) {
                return shape;
            }
        }
        //if nothing else works
        return schema.getObjects().get("Object");
    }

    /**
     * No inline fragment should be possible to resolve to another object.
     * For example: if you ask for AUser with spouse AUser, you should only use InlineFragments
     * on AUser, and not on Offer.
     */
    private void removeUnreachableInlineFragments(Operation operation, Set<Shape> distinctTypes) {
        Shapes objects = operation.getSchema().getObjects();
        // hierarchy and initial requested types
        Set<Shape> typesAndParents = new LinkedHashSet<>(distinctTypes);
        distinctTypes.forEach(shape -> typesAndParents.addAll(objects.getHierarchy(shape.getId())));

        // Remove all of the superfluous (i.e. ones that can't be resolved)
        operation.getSelections().removeIf(sel -> !typesAndParents.contains(sel.getDefinedInType()));
    }

    /**
     * Create a sorted copy of the inline selections, then iterate again and put them in-place
     *
     * @param selectables The list to be permuted
     */
    private void permuteSelectablesList(List<Selectable> selectables) {
        final List<Selectable> inlineFragmentsSelectablesCopy = selectables.stream()
                .filter(Selectable::isInFragment)
                .sorted(Comparator.comparing(Selectable::getDefinedIn))
                .collect(Collectors.toList());

        // The copy holds exactly the in-fragment selections, so inlineFragmentIndex never passes
        // its end.
        for (int index = 0, inlineFragmentIndex = 0; index < selectables.size(); index++) {
            Selectable selectable = selectables.get(index);
            if (selectable.isInFragment()) {
                selectables.set(index, inlineFragmentsSelectablesCopy.get(inlineFragmentIndex++));
            }
        }
    }

    private static class SelectionOrderComparator implements Comparator<Selectable> {
        Map<String, Integer> order = new HashMap<>();

        SelectionOrderComparator(List<Selectable> originalOrder) {
            for (Selectable selection : originalOrder) {
                // Ranks count distinct names in first-seen order, so copies of a field across
                // fragments share one rank: a, b, a, c gives a=0, b=1, c=2.
                order.putIfAbsent(selection.getName(), order.size());
            }
        }

        @Override
        public int compare(Selectable s1, Selectable s2) {
            // Names absent from the original list sort last.
            return Integer.compare(order.getOrDefault(s1.getName(), Integer.MAX_VALUE),
                    order.getOrDefault(s2.getName(), Integer.MAX_VALUE));
        }
    }
}
