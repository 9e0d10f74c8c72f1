/*
 * Models a rectangular zone on a 1024-unit map whose y axis grows upward, so posY is the top edge
 * and the bottom lies height below it. Only the map-space position and size are serialized.
 * mapToScreen projects them through the map's bounds, its offsets and a view Matrix into
 * mappedRect. The handle rectangles and hit tests are all built from that cached screen rectangle,
 * so mapToScreen must run before the handle getters. move and resize keep the rectangle inside the
 * 0 to 1024 range and at least 10 units on each side.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.Locale;

public class Region implements Serializable {

    private static final String TAG = "roborock.vacuum.s5:" + Region.class.getSimpleName();

    public float posX;           // 左上角x坐标
    public float posY;           // 左上角y坐标
    public float width;          // 矩形宽度
    public float height;         // 矩形高度
    /**
     * Screen-space state is transient, so after deserialization it stays null until mapToScreen
     * and the handle getters rebuild it.
     */
    public transient RectF scaleHandleArea;   // 缩放手柄区域矩形
    public transient RectF deleteHandleArea;  // 触摸区域矩形
    public transient RectF mappedRect; // 映射后的矩形

    // 构造方法
    public Region(float left, float top, float width, float height) {
        this.posX = left;
        this.posY = top;
        this.width = width < 10 ? 10 : width;   // 宽度至少为10
        this.height = height >= 10 ? height : 10; // 高度至少为10
    }

    public float getBottom() {
        // Subtracts because y grows upward in map space; a region with posY 500 and height 40 has
        // its bottom at 460.
        return posY - height;
    }


    public float getRight() {
        return posX + width;
    }


    public float getArea() {
        // Equals getWidthMeters times getHeightMeters at 20 units per meter; width 40 and height
        // 60 give 2 × 3 = 6.
        return width * height / 400.0F;
    }


    public float getWidthMeters() {
        return width / 20.0F;
    }


    public float getHeightMeters() {
        return height / 20.0F;
    }

    // 映射矩形到屏幕坐标
    public RectF mapToScreen(MapData mapData, Matrix matrix) {

        float left = posX - mapData.getBounds().left - mapData.offsetX;
        // Flips the y axis against the bounds' bottom, so the region's top edge becomes the
        // smaller value before the matrix is applied.
        float top = mapData.offsetY + mapData.getBounds().bottom - posY - 1;
        float right = left + width;
        float bottom = top + height;
        float[] points = new float[]{left, top, right, bottom};

        // 使用传入的 matrix 将点转换到屏幕坐标系中
        matrix.mapPoints(points);

        // 更新 mappedRect 为映射后的坐标
        mappedRect = new RectF(points[0], points[1], points[2], points[3]);
        return mappedRect;
    }

     // 判断点击点是否在目标矩形区域内
    public boolean containsPoint(float x, float y) {
        return mappedRect != null && mappedRect.contains(x, y);
    }


    public boolean isOnDeleteHandle(float x, float y) {
        // 将触摸区域向外扩展50
        if (deleteHandleArea != null) {
            // Pads the hit box by 50 screen units on every side so the small handle is easier to
            // touch; returns false until getDeleteHandleRect has built the area.
            RectF expandedRect = new RectF(deleteHandleArea.left - 50, deleteHandleArea.top - 50,
                    deleteHandleArea.right + 50, deleteHandleArea.bottom + 50);
            return expandedRect.contains(x, y);
        }
        return false;
    }

    // 添加触摸区域矩形
    public RectF getDeleteHandleRect(float width, float height) {
        // Centres the handle on the top-right corner of mappedRect; this throws a
        // NullPointerException if mapToScreen has not run yet.
        float left = mappedRect.right - width / 2;
        float top = mappedRect.top - height / 2;
        deleteHandleArea = new RectF(left, top, left + width, top + height);
        return deleteHandleArea;
    }

    public boolean isOnScaleHandle(float x, float y) {
        // 将缩放手柄区域向外扩展50
        if (scaleHandleArea != null) {
            RectF expandedRect = new RectF(scaleHandleArea.left - 50, scaleHandleArea.top - 50,
                    scaleHandleArea.right + 50, scaleHandleArea.bottom + 50);
            return expandedRect.contains(x, y);
        }
        return false;
    }

    public RectF getScaleHandleRect(float width, float height) {
        // Centres the scale handle on the bottom-right corner of mappedRect, with the same
        // precondition as the delete handle.
        float left = mappedRect.right - width / 2;
        float bottom = mappedRect.bottom - height / 2;
        scaleHandleArea = new RectF(left, bottom, left + width, bottom + height);
        return scaleHandleArea;
    }

    public RectF getMappedRect() {
        return mappedRect;
    }

    public void move(float offsetX, float offsetY) {
        float newPosX = posX + offsetX;
        float newPosY = posY + offsetY;

        // 将区域限制在地图范围内
        if (newPosX + width > 1024.0F) {
            newPosX = 1024.0F - width;
        } else if (newPosX < 0) {
            newPosX = 0;
        }

        if (newPosY - height < 0) {
            newPosY = height;
        } else if (newPosY > 1024.0F) {
            newPosY = 1024.0F;
        }

        this.posX = newPosX;
        this.posY = newPosY;

    }


    public void resize(float x, float y) {
        // x and y are the new bottom-right corner in map coordinates; a point left of or above the
        // top-left corner is ignored.
        if (x < posX || y > posY) {
            return;
        }

        // Clamps the corner to the map, truncates to whole units, then enforces the 10-unit
        // minimum on each side.
        int newWidth = (int) ((x > 1024.0F ? 1024.0F : x) - posX);
        int newHeight = (int) (posY - (y < 0 ? 0 : y));
        width = newWidth < 10 ? 10 : newWidth;
        height = newHeight < 10 ? 10 : newHeight;
    }

    // 调试输出
    @Override
    public String toString() {
        return String.format(Locale.CHINA, "left %f, top %f, width %f, height %f", posX, posY, width, height);
    }
}
