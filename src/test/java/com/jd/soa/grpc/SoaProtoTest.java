/*
 * Checks that the generated protobuf messages survive serialization and parsing, that a request
 * field can be found by name through the file descriptor, and that the gRPC service reports the
 * expected method name.
 */
package com.jd.soa.grpc;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.Descriptors;

import org.junit.Test;

public class SoaProtoTest {
    @Test
    public void messagesRoundTripThroughTheDescriptor() throws Exception {
        SoaRequest request = SoaRequest.parseFrom(SoaRequest.newBuilder().setSoaStr("ping").build().toByteArray());
        // Reading the value reflectively through the descriptor checks that the schema and the
        // generated setter refer to the same field.
        Descriptors.FieldDescriptor soaStr = SoaProto.getDescriptor().findMessageTypeByName("SoaRequest").findFieldByName("soaStr");
        assertEquals("ping", request.getField(soaStr));
        assertEquals("pong", SoaReply.parseFrom(SoaReply.newBuilder().setMessage("pong").build().toByteString()).getMessage());
        assertEquals("soaInterflow", SoaServiceGrpc.getSoaInterflowMethod().getBareMethodName());
    }
}
