/*
 * Holds the protobuf file descriptor built from serialized descriptor data, along with the
 * descriptors and field accessor tables for two message types. The static initializer parses the
 * data with no dependency files, stores the root descriptor through an assigner callback, then
 * looks up the message types by position and builds an accessor table for each. The other static
 * members only read what that initializer sets.
 */
package com.jd.soa.grpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class SoaProto {
    private SoaProto() {
    }

    /**
     * Does nothing; no extensions are registered.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry
    ) {
    }

    /**
     * Widens the full registry to the lite type and delegates.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry
    ) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    static final Descriptors.Descriptor
            internal_static_soaservice_SoaRequest_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_soaservice_SoaRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_soaservice_SoaReply_descriptor;
    static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_soaservice_SoaReply_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    /**
     * Set only by the assigner callback during static initialization; getDescriptor reads it.
     */
    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized file descriptor, split across concatenated string literals.
        java.lang.String[] descriptorData = {
                "\n\tsoa.proto\022\nsoaservice\"\034\n\nSoaRequest\022\016\n" +
                        "\006soaStr\030\001 \001(\t\"\033\n\010SoaReply\022\017\n\007message\030\001 \001(\t" +
                        "2L\n\nSoaService\022>\n\014soaInterflow\022\026.soaservi" +
                        "ce.SoaRequest\032\024.soaservice.SoaReply\"\000B\035\n" +
                        "\017com.jd.soa.grpcB\010SoaProtoP\001b\006proto3"
        };
        // Stores the built root descriptor; returning null tells the builder that no extension
        // registry is needed.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {

                    public com.google.protobuf.ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root
                    ) {
                        descriptor = root;
                        return null;
                    }
                };
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        }, assigner);
        // Message types come back in declaration order, so index 0 is used for the request
        // descriptor and index 1 for the reply.
        internal_static_soaservice_SoaRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The accessor table takes field names in camel case, one entry per field.
        internal_static_soaservice_SoaRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_soaservice_SoaRequest_descriptor,
                new java.lang.String[]{"SoaStr",});
        internal_static_soaservice_SoaReply_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_soaservice_SoaReply_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_soaservice_SoaReply_descriptor,
                new java.lang.String[]{"Message",});
    }

}
