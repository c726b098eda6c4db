<?xml version="1.0" encoding="UTF-8"?>
<!-- Cadena original del CFD: ||valor|valor|...|| con los atributos en el orden del documento, sin sello ni certificado -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:text>||</xsl:text>
    <xsl:for-each select="//@*[name()!='sello' and name()!='certificado']">
      <xsl:if test="position()&gt;1">|</xsl:if>
      <xsl:value-of select="."/>
    </xsl:for-each>
    <xsl:text>||</xsl:text>
  </xsl:template>
</xsl:stylesheet>
