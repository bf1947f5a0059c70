/*
 * Thins a track of PathPoint records so it can be drawn on a map. The constructor copies the input
 * into a working list, and filter() runs distance, cell, angle and then distance passes over it in
 * that order. Each pass removes points in place and records its own count in a field that stays -1
 * until that pass runs. Points marked as start, fence (efenceType 1 or 2) or SOS are protected
 * from the distance and angle removals. The getters report the counts afterwards, and gPointCount
 * adds up removed "G" points across every angle pass.
 */
package app.util;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.torvetor.client.utils.LogUtil;

import java.util.ArrayList;

public class PointFilter {

    private ArrayList<PathPoint> originalPoints = new ArrayList<>();
    private ArrayList<PathPoint> points = new ArrayList<>();

    private int distanceFilterCount = -1;
    private int cellFilterCount = -1;
    private int angleFilterCount = -1;
    private int totalRemoved = -1;
    private int gPointCount = 0;

    public PointFilter(ArrayList<PathPoint> points) {
        // With fewer than three points both lists stay empty, so every filter returns an empty
        // list.
        if (points.size() < 3) {
            LogUtil.error("the point quantity is few.");
        } else {
            originalPoints.addAll(points);
            this.points.addAll(points);
        }

    }

    /**
     * Ranks G and O at 4, H at 3, W at 2, C at 1 and everything else at 0. It returns 1 when
     * state1 ranks higher, 2 when it ranks lower, and 0 for equal ranks. The one exception is rank
     * 4 with two different letters, such as G against O, which returns 3.
     */
    private int compareStateType(String state1, String state2) {
        int priority1 = -1;
        int priority2 = -1;

        if (state1.equals("G") || state1.equals("O")) {
            priority1 = 4;
        } else if (state1.equals("H")) {
            priority1 = 3;
        } else if (state1.equals("W")) {
            priority1 = 2;
        } else if (state1.equals("C")) {
            priority1 = 1;
        } else {
            priority1 = 0;
        }

        if (state2.equals("G") || state2.equals("O")) {
            priority2 = 4;
        } else if (state2.equals("H")) {
            priority2 = 3;
        } else if (state2.equals("W")) {
            priority2 = 2;
        } else if (state2.equals("C")) {
            priority2 = 1;
        } else {
            priority2 = 0;
        }
        if (priority1 == priority2) {
            return priority1 == 4 ? (state1.equals(state2) ? 0 : 3) : 0;
        } else if (priority1 > priority2) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Returns the heading in degrees from point1 to point2: 0 for due north and 180 for due south.
     * Due east gives atan(0) - 90 = -90, and due west gives 0 + 180 - 90 = 90, so a reversal of
     * direction changes the value by about 180.
     */
    private double calulateAngle(LatLng point1, LatLng point2) {
        double angle = 0;
        double offset = 0;
        double slope = calculateSlope(point1, point2);
        if (slope == Double.MAX_VALUE) {
            if (point2.latitude > point1.latitude) {
                angle = 0.0;
            } else {
                angle = 180.0;
            }
        } else {
            offset = (point2.longitude - point1.longitude) < 0 ? 180.0f : 0.0f;
            angle = Math.atan(slope) / Math.PI * 180.0 + offset - 90.0f;
        }
        return angle;
    }

    private double calculateSlope(LatLng point1, LatLng point2) {
        if (point2.longitude == point1.longitude) {
            return Double.MAX_VALUE;
        }
        return (point2.latitude - point1.latitude) / (point2.longitude - point1.longitude);
    }

    /**
     * 先执行距离过滤，其次是盲区过滤，然后再根据角度过滤，执行完角度过滤后，继续执行距离过滤。
     */
    public ArrayList<PathPoint> filter() {
        filterByDistance();

        // The second distance pass resets the field, so the first pass's count is saved here and
        // added back afterwards.
        int distanceFilterCount = this.distanceFilterCount;
        filterByCell();

        filterByAngle();
        filterByDistance();
        this.distanceFilterCount += distanceFilterCount;
        totalRemoved = originalPoints.size() - points.size();
        return points;
    }

    public ArrayList<PathPoint> filterByAngle() {
        angleFilterCount = 0;
        // Each point's angle is the heading of the segment that leaves it; the last point has no
        // next point and keeps its old angle.
        for (int i = 0; i < points.size() - 1; i++) {
            points.get(i).angle = calulateAngle(points.get(i).position, points.get(i + 1).position);
        }

        // The main loop below stops three points short of the end. This block therefore checks the
        // final two segments separately, and a difference between 150 and 210 marks a spike at the
        // second-to-last point.
        if (points.size() > 2) {
            Double ang1 = points.get(points.size() - 3).angle;
            Double ang2 = points.get(points.size() - 2).angle;
            Double absolute = Math.abs(ang1 - ang2);
            if (absolute > 150 && absolute < 210) {
                ++angleFilterCount;
                if (points.get(points.size() - 2).type.equals("G")) {
                    gPointCount++;
                }
                points.remove(points.size() - 2);
                // The new second-to-last point now leads straight to the last one, so its heading
                // is recomputed.
                points.get(points.size() - 2).angle = calulateAngle(points.get(points.size() - 2).position, points.get(points.size() - 1).position);
            }
        }

        // Compares the segment into point i+1 with the segment out of it. absolute2 measures the
        // turn that follows at the next point.
        for (int i = 0; i < points.size() - 3; i++) {
            Double ang1 = points.get(i).angle;
            Double ang2 = points.get(i + 1).angle;
            Double absolute = Math.abs(ang1 - ang2);
            Double absolute2 = Math.abs(points.get(i + 1).angle - points.get(i + 2).angle);

            if (absolute > 150 && absolute < 210) {
                // 起点和终点不参与删除
                if (points.get(i + 1).efenceType != 1 && points.get(i + 1).efenceType != 2 && points.get(i + 1).sosType != 1) {
                    // The spike point is removed outright when a sharp turn (over 35) follows it
                    // or when it is a "C" point.
                    if (absolute2 > 35 || points.get(i + 1).type.equals("C")) {
                        ++angleFilterCount;
                        if (points.get(i + 1).type.equals("G")) {
                            gPointCount++;
                        }
                        points.remove(i + 1);
                        points.get(i).angle = calulateAngle(points.get(i).position, points.get(i + 1).position);
                        // Decrementing i rechecks the same point i against its new neighbour.
                        i--;
                    } else {
                        // Otherwise the point survives only if it sits in a cluster. The radius is
                        // a quarter of the incoming segment, capped at 300. For example, a 400 m
                        // segment gives 100, and the point itself always counts when the radius is
                        // positive.
                        int rangeValue = (int) (AMapUtils.calculateLineDistance(points.get(i).position, points.get(i + 1).position)) / 4;
                        if (rangeValue > 300) {
                            rangeValue = 300;
                        }
                        int rangeCount = 0;
                        for (PathPoint point : points) {
                            if ((int) AMapUtils.calculateLineDistance(point.position, points.get(i + 1).position) < rangeValue) {
                                rangeCount++;
                            }
                        }

                        // Two or fewer points within the radius means the spike is isolated, so it
                        // is dropped.
                        if (rangeCount <= 2) {
                            ++angleFilterCount;
                            if (points.get(i + 1).type.equals("G")) {
                                gPointCount++;
                            }
                            points.remove(i + 1);
                            points.get(i).angle = calulateAngle(points.get(i).position, points.get(i + 1).position);
                            i--;
                        }
                    }
                }
            }
        }

        return points;
    }

    public ArrayList<PathPoint> filterByCell() {
        cellFilterCount = 0;
        if (points.size() <= 1) {
            return points;
        }

        // The first and last points are never examined. A "C" point is removed only when neither
        // neighbour is also "C".
        for (int index = 1; index < points.size() - 1; index++) {
            // A(S), B(C), C(W) --> A(S), C(W)
            if (points.get(index).type.equals("C")) {
                if (points.get(index - 1).type.equals("C") || points.get(index + 1).type.equals("C")) {
                    continue;
                }
                points.remove(index);
                cellFilterCount++;
            }
        }
        LogUtil.error("cellPointFilter num : " + cellFilterCount);
        return points;
    }

    /**
     * Returns the index to delete when the previous point should go. When that point is the first
     * one or a fence or SOS point, it returns the current index instead.
     */
    private int removableBefore(int index) {
        PathPoint previous = points.get(index - 1);
        boolean keep = index - 1 == 0 || previous.efenceType == 1 || previous.efenceType == 2 || previous.sosType == 1;
        return keep ? index : index - 1;
    }

    public ArrayList<PathPoint> filterByDistance() {
        distanceFilterCount = 0;
        if (points.size() > 1) {
            for (int index = 1; index < points.size() - 1; index++) {
                // 起点和终点不参与删除
                if (!(points.get(index).efenceType == 1 || points.get(index).efenceType == 2 || points.get(index).sosType == 1)) {
                    // Distance to the preceding kept point in metres, as returned by AMapUtils.
                    int distance = (int) AMapUtils.calculateLineDistance(points.get(index).position, points.get(index - 1).position);
                    if (distance < 30) {
                        String state1 = points.get(index).type;
                        // An "O" point whose radius is not 30 is ranked as "S", which takes the
                        // lowest priority.
                        if (state1.equals("O") && points.get(index).radius != 30) {
                            state1 = "S";
                        }
                        String state2 = points.get(index - 1).type;
                        if (state2.equals("O") && points.get(index - 1).radius != 30) {
                            state2 = "S";
                        }
                        // Result 1 drops the previous point and 2 drops the current one; a start,
                        // fence or SOS previous point is kept and the current one dropped instead.
                        // Result 0 keeps the point with the higher priority. Result 3 keeps both.
                        switch (compareStateType(state1, state2)) {
                            case 1:
                                points.remove(removableBefore(index));
                                // After either removal, index-- followed by the loop's increment
                                // compares the next point with the surviving one.
                                index--;
                                distanceFilterCount++;
                                break;
                            case 2:
                                points.remove(index);
                                index--;
                                distanceFilterCount++;
                                break;
                            case 0:
                                // With equal ranks the larger radius is dropped. On a tie the
                                // previous point goes, unless it is protected.
                                if (points.get(index).radius > points.get(index - 1).radius) {
                                    this.points.remove(index);
                                } else {
                                    this.points.remove(removableBefore(index));
                                }
                                index--;
                                distanceFilterCount++;
                                break;
                        }
                    }
                }
            }
        }

        LogUtil.error("distance filtered num: " + distanceFilterCount);
        return points;
    }

    /**
     * Stays -1 until filter() has run. After that it is recomputed on every call, so it also
     * reflects filters called by hand.
     */
    public int getTotalRemoved() {
        if (totalRemoved == -1) {
            LogUtil.error("AngleFilter is not being excuted.");
        } else {
            totalRemoved = originalPoints.size() - points.size();
        }
        return totalRemoved;
    }

    public int getAngleFilterCount() {
        if (angleFilterCount == -1) {
            LogUtil.error("AngleFilter is not being excuted.");
        }
        return angleFilterCount;
    }

    public int getCellFilterCount() {
        if (cellFilterCount == -1) {
            LogUtil.error("CellFilter is bot being excuted.");
        }
        return cellFilterCount;
    }

    public int getDistanceFilterCount() {
        if (distanceFilterCount == -1) {
            LogUtil.error("DistanceFilter is bot being excuted.");
        }
        return distanceFilterCount;
    }

    public int getGPointCount() {
        return gPointCount;
    }
}
