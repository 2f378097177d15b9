/*
 * Holds one of three variants, tagged by kind 0 to 2, in two untyped slots whose meaning depends
 * on the constructor: a context with a line range, a list of file facades with an error map, or a
 * JSON mapping result with an entry. The retrace accessors cast the slots to the kind-2 layout.
 */
package com.android.tools.r8.internal;

import com.android.tools.r8.retrace.RetraceUnknownJsonMappingInformationResult;
import com.android.tools.r8.retrace.RetraceUnknownMappingInformationElement;

import java.util.LinkedHashMap;
import java.util.List;

public final class UnknownMappingInformation implements RetraceUnknownMappingInformationElement {
	public final byte kind;
	public final Object first;
	public final Object second;

	public UnknownMappingInformation(MappedElement context, LineRange range) {
		this.kind = 0;

		// With assertions enabled, the range must have bound Integer.MIN_VALUE.
		assert range.bound == Integer.MIN_VALUE;

		this.first = context;
		this.second = (Object) range;
	}

	public UnknownMappingInformation(List fileFacades, LinkedHashMap errors) {
		this.kind = 1;

		// Only fileFacades is checked for null; errors is stored as given.
		NullChecks.requireParameter(fileFacades, "fileFacades");
		this.first = fileFacades;
		this.second = errors;
	}

	public UnknownMappingInformation(UnknownJsonMappingResult context, UnknownMappingEntry mappingInfo) {
		this.kind = 2;
    this.first = (Object) context;
    this.second = mappingInfo;
	}

	@Override
	public final String getIdentifier() {
		// Casts the second slot to an entry; this matches only the kind-2 constructor.
		return ((UnknownMappingEntry) (this.second)).identifier;
	}

	@Override
	public final String getPayLoad() {
		return ((UnknownMappingEntry) (this.second)).payload;
	}

	@Override
	public final RetraceUnknownJsonMappingInformationResult getRetraceResultContext() {
		return ((UnknownJsonMappingResult) (this.first));
	}
}
