/*
 * Stand-in del servicio web de analisis de la curva de presion arterial. No es el servicio real,
 * cuyo analisis no se tiene: es un programa aparte (solo JDK) que la app usa en su lugar.
 *
 *     java stubs/servidor/ServidorWS.java <puerto>
 *
 * Escucha en 127.0.0.1 las rutas de las constantes RUTA_SVC_* de MainActivity y calcula a partir
 * de lo que recibe:
 *  - La curva: en cada columna de la foto (JPEG) la altura del pixel mas oscuro; las columnas sin
 *    un pixel claramente oscuro no cuentan.
 *  - Los latidos: maximos y minimos alternos de la curva que se separan mas de un 15 % de su
 *    amplitud. La presion de pulso (PP) de cada latido es su maximo menos el minimo anterior.
 *  - PPV = (PPmax - PPmin) / ((PPmax + PPmin) / 2) x 100.
 *  - Con datos del paciente: vss (volumen sistolico, ml) = 1.7 x (pmax - pmin) y
 *    gc (gasto cardiaco, L/min) = vss x pc / 1000.
 *  - Menos de dos latidos, o pmax <= pmin, dan la respuesta de error.
 * Cada respuesta correcta guarda con su id una grafica PNG de la curva (VppResult y
 * VariacionPresionPulso.ashx?out=id) y otra del gasto cardiaco (GcResult).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ServidorWS {

    private static final Map<String, byte[]> GRAFICAS_VPP = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> GRAFICAS_GC = new ConcurrentHashMap<>();
    private static final Random ALEATORIO = new Random();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/CapstesiaWS/", ServidorWS::atender);
        servidor.start();
        System.out.println("Servicio stand-in en 127.0.0.1:" + args[0]);
    }

    private static void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        Map<String, String> params = parametros(ex.getRequestURI().getQuery());
        try {
            if (ruta.endsWith("/VariacionPresionPulso.ashx") && params.containsKey("out")) {
                enviarGrafica(ex, GRAFICAS_VPP.get(params.get("out")));
            } else if (ruta.endsWith("/VppResult")) {
                enviarGrafica(ex, GRAFICAS_VPP.get(params.get("id")));
            } else if (ruta.endsWith("/GcResult")) {
                enviarGrafica(ex, GRAFICAS_GC.get(params.get("id")));
            } else if (ruta.endsWith("/VppGc2") || ruta.endsWith("/VariacionPresionPulso.ashx")) {
                enviarTexto(ex, analizar(ex.getRequestBody().readAllBytes(), params));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    /** Analiza la foto enviada y devuelve la respuesta en la forma de su ruta. */
    private static String analizar(byte[] cuerpo, Map<String, String> params) throws IOException {
        boolean bConDatos = params.containsKey("pc");
        double pc = 0, pmax = 0, pmin = 0;
        if (bConDatos) {
            try {
                pc = Double.parseDouble(params.get("pc"));
                pmax = Double.parseDouble(params.get("pmax"));
                pmin = Double.parseDouble(params.get("pmin"));
            } catch (NumberFormatException e) {
                return error("Datos del paciente no numericos");
            }
            if (pmax <= pmin) {
                return error("La presion sistolica debe ser mayor que la diastolica");
            }
        }

        BufferedImage foto = ImageIO.read(new ByteArrayInputStream(cuerpo, inicioFichero(cuerpo), cuerpo.length));
        if (foto == null) {
            return error("La imagen no se puede leer");
        }
        double[] curva = curva(foto);
        List<double[]> latidos = latidos(curva);
        if (latidos.size() < 2) {
            return error("No se encuentran dos latidos en la curva");
        }

        double ppMax = 0, ppMin = Double.MAX_VALUE;
        for (double[] latido : latidos) {
            ppMax = Math.max(ppMax, latido[1] - latido[0]);
            ppMin = Math.min(ppMin, latido[1] - latido[0]);
        }
        double ppv = (ppMax - ppMin) / ((ppMax + ppMin) / 2) * 100;

        String id = nuevoId();
        GRAFICAS_VPP.put(id, grafica(curva, String.format(Locale.US, "VPP: %.1f %%", ppv), Color.BLUE));
        if (!bConDatos) {
            return String.format(Locale.US, "{\"ppv\":%.4f,\"id\":\"%s\"}", ppv, id);
        }
        double vss = 1.7 * (pmax - pmin);
        double gc = vss * pc / 1000;
        GRAFICAS_GC.put(id, grafica(curva, String.format(Locale.US, "GC: %.2f L/min  VS: %.1f ml", gc, vss), Color.RED));
        return String.format(Locale.US, "{\"error\":\"\",\"gc\":%.4f,\"id\":\"%s\",\"ppv\":%.4f,\"vss\":%.2f}", gc, id, ppv, vss);
    }

    /** Con la forma del comentario de MainActivity: tras el mensaje, las comillas van escapadas. */
    private static String error(String mensaje) {
        return "\"{\"error\":\"" + mensaje + "\\\",\\\"gc\\\":0,\\\"vpp\\\":0,\\\"id\\\":\\\"\\\"}\"";
    }

    /** El fichero empieza tras las cabeceras de la parte multipart (la primera linea en blanco). */
    private static int inicioFichero(byte[] cuerpo) {
        for (int i = 0; i + 3 < cuerpo.length; i++) {
            if (cuerpo[i] == '\r' && cuerpo[i + 1] == '\n' && cuerpo[i + 2] == '\r' && cuerpo[i + 3] == '\n') {
                return i + 4;
            }
        }
        return 0;
    }

    /** Altura del pixel mas oscuro de cada columna (0 abajo); NaN si la columna no tiene trazo. */
    private static double[] curva(BufferedImage foto) {
        double[] curva = new double[foto.getWidth()];
        for (int x = 0; x < foto.getWidth(); x++) {
            int iMasOscuro = Integer.MAX_VALUE, iMasClaro = 0, yOscuro = 0;
            for (int y = 0; y < foto.getHeight(); y++) {
                int rgb = foto.getRGB(x, y);
                int iLuz = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
                if (iLuz < iMasOscuro) {
                    iMasOscuro = iLuz;
                    yOscuro = y;
                }
                iMasClaro = Math.max(iMasClaro, iLuz);
            }
            curva[x] = iMasClaro - iMasOscuro > 150 ? foto.getHeight() - 1 - yOscuro : Double.NaN;
        }
        return curva;
    }

    /** Pares {minimo, maximo} de cada latido, siguiendo la curva en zigzag. */
    private static List<double[]> latidos(double[] curva) {
        double dMin = Double.MAX_VALUE, dMax = -Double.MAX_VALUE;
        for (double v : curva) {
            if (!Double.isNaN(v)) {
                dMin = Math.min(dMin, v);
                dMax = Math.max(dMax, v);
            }
        }
        List<double[]> latidos = new ArrayList<>();
        double dUmbral = 0.15 * (dMax - dMin);
        if (dMax - dMin < 10) {
            return latidos;
        }

        //Un latido cuyo minimo es el borde de la foto esta cortado y no cuenta
        boolean bSubiendo = false, bCortado = false, bEnBorde = true;
        double dExtremo = Double.NaN, dMinimo = Double.NaN;
        for (double v : curva) {
            if (Double.isNaN(v)) {
                continue;
            }
            if (Double.isNaN(dExtremo)) {
                dExtremo = v;
            } else if (bSubiendo) {
                if (v > dExtremo) {
                    dExtremo = v;
                } else if (dExtremo - v > dUmbral) {
                    if (!bCortado) {
                        latidos.add(new double[]{dMinimo, dExtremo});
                    }
                    bSubiendo = false;
                    dExtremo = v;
                }
            } else {
                if (v < dExtremo) {
                    dExtremo = v;
                    bEnBorde = false;
                } else if (v - dExtremo > dUmbral) {
                    dMinimo = dExtremo;
                    bCortado = bEnBorde;
                    bEnBorde = false;
                    bSubiendo = true;
                    dExtremo = v;
                }
            }
        }
        return latidos;
    }

    private static byte[] grafica(double[] curva, String titulo, Color color) throws IOException {
        BufferedImage imagen = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 200);
        g.setColor(color);
        g.setStroke(new BasicStroke(2));
        double dMax = 1;
        for (double v : curva) {
            if (!Double.isNaN(v)) {
                dMax = Math.max(dMax, v);
            }
        }
        int xAnterior = -1, yAnterior = 0;
        for (int i = 0; i < curva.length; i++) {
            if (Double.isNaN(curva[i])) {
                continue;
            }
            int x = 10 + i * 380 / curva.length;
            int y = 190 - (int) (curva[i] / dMax * 150);
            if (xAnterior >= 0) {
                g.drawLine(xAnterior, yAnterior, x, y);
            }
            xAnterior = x;
            yAnterior = y;
        }
        g.setColor(Color.BLACK);
        g.drawString(titulo, 10, 20);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(imagen, "png", png);
        return png.toByteArray();
    }

    private static void enviarGrafica(HttpExchange ex, byte[] png) throws IOException {
        if (png == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        // Sin Content-Length: la grafica va por partes (chunked)
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(png);
        }
    }

    private static void enviarTexto(HttpExchange ex, String texto) throws IOException {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    params.put(par.substring(0, i), par.substring(i + 1));
                }
            }
        }
        return params;
    }

    private static String nuevoId() {
        String letras = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(letras.charAt(ALEATORIO.nextInt(letras.length())));
        }
        return sb.toString();
    }
}
