/*
 * Splits a JWT on dots and Base64URL-decodes its header and payload into string maps, returned
 * under the keys "header" and "payload". The signature section is ignored and never verified.
 */
package br.com.ralronex.tributos.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JWTTokenUtils {

  private static final Base64.Decoder DECODER = Base64.getUrlDecoder();
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final TypeReference<HashMap<String, String>> TYPE_REFERENCE = new TypeReference<HashMap<String, String>>() {};

  public static Map<String, HashMap<String, String>> decodeToken(String encodedToken) {
    return createParsedToken(encodedToken);
  }

  private static Map<String, HashMap<String, String>> createParsedToken(String encodedToken) {
    // A token with fewer than two sections fails at get(1) with an index exception, which
    // parseSecao's wrapping does not cover.
    List<String> seccionadoToken = splitSection(encodedToken);
    return Map.of(
      "header", parseSecao("header", seccionadoToken.get(0)),
      "payload", parseSecao("payload", seccionadoToken.get(1)));
  }

  private static List<String> splitSection(String encodedToken) {
    return Arrays.asList(encodedToken.split("\\."));
  }

  private static HashMap<String, String> parseSecao(String secaoName, String secao) {
    try {
      String decodedSecao = decode(secao);
      return MAPPER.readValue(decodedSecao, TYPE_REFERENCE);
    } catch (Exception e) {
      // Any decoding or JSON failure is reported with only the section's name in the message.
      throw new RuntimeException(String.format("Erro ao fazer parse da seção %s.", secaoName));
    }
  }

  private static String decode(String econdedContent) {
    // The decoded bytes become text using the platform's default charset.
    return new String(DECODER.decode(econdedContent));
  }
}
