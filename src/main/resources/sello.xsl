<?xml version="1.0" encoding="UTF-8"?>
<!-- Extrae el sello del CFD -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:value-of select="/Comprobante/@sello"/>
  </xsl:template>
</xsl:stylesheet>
