-- Esquema de las estadisticas de SourceSafe (Patrones.ssEstadistica)
CREATE DATABASE IF NOT EXISTS estadisticosDesarrollo;
USE estadisticosDesarrollo;
CREATE TABLE IF NOT EXISTS ssPB (
	objeto VARCHAR(255) NOT NULL,
	usuario VARCHAR(50) NOT NULL,
	fecha DATETIME NOT NULL,
	insertadas INT NOT NULL,
	borradas INT NOT NULL,
	cambiadas INT NOT NULL
);
